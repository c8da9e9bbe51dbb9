package meco.util;

/**
 * Stand-in for the hidden-API exemption helper the meco kernel loader uses (a native/Unsafe
 * trick to lift Android's hidden-API policy, not served). A plain stand-in: it lifts nothing and
 * answers that the exemption holds, which is so on a host that applies no hidden-API policy
 * (Robolectric).
 */
public final class HiddenApiBypass {
    private HiddenApiBypass() {
    }

    public static void setFixAndroidB() {
    }

    public static boolean addHiddenApiExemptions(String... signaturePrefixes) {
        return true;
    }
}
