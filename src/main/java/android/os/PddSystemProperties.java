package android.os;

/**
 * Reads system properties through the framework's hidden SystemProperties; a failure to read gives
 * the default.
 */
public class PddSystemProperties {

    public static String get(String key) {
        return get(key, "");
    }

    public static String get(String key, String def) {
        try {
            return SystemProperties.get(key, def);
        } catch (Throwable t) {
            return def;
        }
    }
}
