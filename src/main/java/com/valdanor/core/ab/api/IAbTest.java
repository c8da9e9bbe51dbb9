/*
 * Declares the experiment service contract. It covers value lookups that each take a caller
 * default (string values, gray flags, flow control and the tryGet forms), tag lookups by page or
 * for tracking extras, init and update checks, and register/unregister pairs. Those pairs cover
 * plain change listeners, tag-keyed change callbacks and expKey listeners with a strong flag, and
 * global listeners.
 */
package com.valdanor.core.ab.api;

import java.util.Map;

@SuppressWarnings("unused")
public interface IAbTest {

    void addAbChangeListener(AbChangeListener abChangeListener);

    String getExpTagByPageSn(String pageSn);

    String getExpTagForTrack(Map<String, String> extraMap);

    String getExpValue(String key, String defaultValue);

    boolean getGrayValue(String key, boolean defaultValue);

    String getTag(String tag);

    boolean hasInit();

    boolean isFlowControl(String expKey, boolean defaultValue);

    boolean isUpdatedCurrentProcess(int sampling);

    void removeAbChangeListener(AbChangeListener abChangeListener);

    boolean staticRegisterABChangeListener(String tag, boolean strong, AbChangeCallback abChangeCallback);

    void staticRegisterExpKeyChangedListener(String tag, boolean strong, ExpKeyChangeListener listener);

    void staticRegisterGlobalListener(GlobalListener listener);

    boolean staticUnRegisterABChangeListener(String tag, AbChangeCallback abChangeCallback);

    void staticUnRegisterExpKeyChangeListener(String tag, ExpKeyChangeListener expKeyChangeListener);

    void staticUnRegisterGlobalListener(GlobalListener listener);

    Boolean tryGetAbValue(String expKey, boolean defaultValue);

    String tryGetExpValue(String key, String defaultValue);

}
