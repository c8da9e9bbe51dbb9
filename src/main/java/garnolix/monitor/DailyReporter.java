/*
 * Sends a daily report to IDKeyReport under ID 90634, with key 100 or 101 for the two events.
 */
package garnolix.monitor;

import meco.statistic.idkey.IDKeyReport;

public final class DailyReporter {

  private static final IDKeyReport reporter = new IDKeyReport(90634);

  public static void reportEventOne() {
    reporter.reportDaily(100);
  }

  public static void reportEventTwo() {
    reporter.reportDaily(101);
  }
}
