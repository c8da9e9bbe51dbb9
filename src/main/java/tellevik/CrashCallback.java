package tellevik;

/**
 * Hears of each crash or ANR file the capture has written: "*.native.xcrash" for a native crash,
 * "*.anr.xcrash" for an ANR; logContent is the file's text when it was kept in memory.
 */
public interface CrashCallback {

    void onCrashFile(String crashFile, String logContent);
}
