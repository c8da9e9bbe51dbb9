package okhttp3;

/**
 * Stand-in for the static switches that the modified OkHttp build the app was made with carries on
 * its OkHttpClient (shrunk `ag.V(boolean)` and `OkHttpClient.Q(boolean)`); the served OkHttp 3.12
 * has neither, and its clients don't read these. They are kept so the app's switches run as set.
 */
public final class ClientSwitches {

    private static volatile boolean okHttpFixEnabled;
    private static volatile boolean ignoreExpiredCertificate;

    private ClientSwitches() {
    }

    /** The fork's fix switch (the app's ab_station_okhttp_fix_22000). */
    public static void setOkHttpFixEnabled(boolean enabled) {
        okHttpFixEnabled = enabled;
    }

    /** Whether the fork's clients let an expired server certificate pass (open_ignore_certificate_expired_50130). */
    public static void setIgnoreExpiredCertificate(boolean ignore) {
        ignoreExpiredCertificate = ignore;
    }
}
