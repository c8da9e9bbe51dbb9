/*
 * Receives reports as three maps and answers boolean key lookups with a fallback default.
 */
package com.dratalix.audio.audioenginesdk.enginesession;

import java.util.Map;

public interface IAEEventCallback {
    void ae_reportInfo(Map<String, String> strInfo, Map<String, String> strTags, Map<String, Float> floatInfo);

    boolean ae_abBoolKeyValue(String key, boolean _default);
};
