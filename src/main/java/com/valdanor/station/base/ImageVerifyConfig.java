/*
 * Image-verification settings, enabled by default, with one default code, 31.
 */
package com.valdanor.station.base;

import java.util.Arrays;
import java.util.List;

public interface ImageVerifyConfig {
    default boolean isEnabled(){
        return true;
    }

    List<Integer> defaultCodes = Arrays.asList(31);
}
