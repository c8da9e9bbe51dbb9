/*
 * Looks up boolean and string settings by key within a named group.
 */
package cc.dorteza.ipcinvoker.util.config;

public interface ConfigProvider {

    boolean getBoolean(String key, String group);

    String getString(String key, String group);

}
