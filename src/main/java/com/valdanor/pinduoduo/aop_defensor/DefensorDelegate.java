/*
 * The contract a host supplies: string and boolean config lookups with defaults, a per-key change
 * subscription through ConfigChangeListener, and logging a throwable with a type and tag.
 */
package com.valdanor.pinduoduo.aop_defensor;

public interface DefensorDelegate {

    String getStringConfig(String stringKey, String defaultString);

    boolean getBooleanConfig(String boolKey, boolean defaultBool);

    void registerConfigListener(String confKey, ConfigChangeListener configChangeListener);

    void log(int type, String tag, Throwable throwable);

    public interface ConfigChangeListener {
        void onConfigStatChange(String confKey, String data);
    }

}
