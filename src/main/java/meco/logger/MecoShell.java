/*
 * Holds a single eagerly created instance that reports version, crash, user-agent and per-page
 * data by asking a provider registered through setMecoShellProvider. Until a provider is set, each
 * getter returns a fixed fallback: an empty string, null for the maps, or -1 for the SDK version.
 * Most getters also catch exceptions thrown by the provider, log them through MLog.e and return
 * that same fallback.
 */
package meco.logger;

import java.util.Map;

public class MecoShell {

    public final static String TAG = "Meco.MecoShell";

    /**
     * Null until setMecoShellProvider is called; a later call replaces it, and passing null brings
     * back the fallback results.
     */
    private MecoShellProvider mecoShellProvider;

    private static final MecoShell instance = new MecoShell();

    private MecoShell() {

    }

    public static MecoShell getInstance() {
        return instance;
    }

    public String getChromiumVersion() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getChromiumVersion();
            } catch (Exception ex) {
                MLog.e(TAG, "getChromiumVersion failed: ", ex);
            }
        }
        return "";
    }

    public Map<String, String> getCompExtraData() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getCompExtraData();
            } catch (Exception ex) {
                MLog.e(TAG, "getCompExtraData failed: ", ex);
            }
        }
        return null;
    }

    public String getMecoCoreVersion() {
        // Here the null check sits inside the try, but the outcome matches the other getters: the
        // fallback is returned when the provider is absent or throws.
        try {
            if (mecoShellProvider != null) {
                return mecoShellProvider.getMecoCoreVersion();
            }
        } catch (Exception ex) {
            MLog.e(TAG, "getMecoCoreVersion failed: ", ex);
        }
        return "";
    }

    public String getMecoCrashInfo() {
        if (mecoShellProvider != null) {
            // Unlike the other getters, this one has no try/catch, so an exception thrown by the
            // provider reaches the caller.
            return mecoShellProvider.getCrashInfo();
        }
        return "";
    }

    public int getMecoSDKVersion() {
        try {
            if (mecoShellProvider != null) {
                return mecoShellProvider.getMecoSDKVersion();
            }
        } catch (Exception ex) {
            MLog.e(TAG, "getMecoSDKVersion failed: ", ex);
        }
        // -1 is returned both when no provider is set and when the provider throws.
        return -1;
    }

    public String getMecoUserAgent() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getMecoUserAgent();
            } catch (Exception ex) {
                MLog.e(TAG, "getMecoUserAgent failed: ", ex);
            }
        }
        return "";
    }

    public Map<String, Long> getPageCpuTimeMap() {
        if (mecoShellProvider != null) {
            try {
                return mecoShellProvider.getPageCpuTimeMap();
            } catch (Exception ex) {
                MLog.e(TAG, "getPageCpuTimeMap failed: ", ex);
            }
        }
        return null;
    }

    public void setMecoShellProvider(MecoShellProvider provider) {
        mecoShellProvider = provider;
    }
}
