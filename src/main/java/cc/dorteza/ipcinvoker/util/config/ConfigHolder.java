/*
 * Holds the process-wide ConfigProvider in a volatile field, starting with one that answers false
 * for booleans and null for strings.
 */
package cc.dorteza.ipcinvoker.util.config;

public class ConfigHolder {

    private static volatile ConfigProvider provider = new ConfigProvider() {

        @Override
        public boolean getBoolean(String key, String group) {
            return false;
        }

        @Override
        public String getString(String key, String group) {
            return null;
        }

    };

    /**
     * Null is ignored, so getProvider() never returns null.
     */
    public static void setProvider(ConfigProvider provider) {
        if (provider != null) {
            ConfigHolder.provider = provider;
        }
    }

    public static ConfigProvider getProvider() {
        return provider;
    }

}
