/*
 * Answers app foreground and status questions through a static AppStatusProvider.
 */
package cc.dorteza.ipcinvoker.util;

public class AppStatusUtils {

    public interface AppStatusProvider {
        boolean isForeground();
        String getStatusText();
    }

    /**
     * Default provider: it reports foreground as true and logs a warning on each call, and its
     * status text is null, so callers of getAppStatusText() must handle null.
     */
    private static AppStatusProvider provider = new AppStatusProvider() {

        @Override
        public boolean isForeground() {
            IPCLog.warn("IPC.AppStatusUtils", "getAppStatusAsync, dummy instance");
            return true;
        }

        @Override
        public String getStatusText() {
            return null;
        }

    };

    public static boolean isAppForeground() {
        return provider.isForeground();
    }

    public static String getAppStatusText() {
        return provider.getStatusText();
    }

}
