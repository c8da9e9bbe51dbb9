/*
 * Records the ten most recent WebView load calls in a static list, each as a newline, "###", a
 * millisecond timestamp and the call name with any URL, and dumps them as one string, newest
 * first.
 */
package garnolix.monitor;

import java.text.SimpleDateFormat;
import java.util.LinkedList;

public class WebLoadLog {

  private static final LinkedList<String> entries = new LinkedList<>();

  private static final SimpleDateFormat dateFormat =
      new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");

  public static void logLoadUrl(final String url) {
    appendEntry("\n###" + dateFormat.format(System.currentTimeMillis()) + " loadUrl " + url);
  }

  public static void logLoadData() {
    appendEntry("\n###" + dateFormat.format(System.currentTimeMillis()) + " loadData");
  }

  public static void logLoadDataWithBaseUrl(final String url) {
    appendEntry(
        "\n###" + dateFormat.format(System.currentTimeMillis()) + " loadDataWithBaseUrl " + url);
  }

  /**
   * Inserting each entry at the front reverses the stored order: entries A, B, C come out as
   * "CBA".
   */
  public static String dumpLog() {
    StringBuilder builder = new StringBuilder();
    for (String entry : entries) {
      builder.insert(0, entry);
    }
    return builder.toString();
  }

  // Keeps only the 10 most recent entries.
  private static void appendEntry(final String entry) {
    if (entries.size() >= 10) {
      entries.removeFirst();
    }

    entries.add(entry);
  }
}
