/*
 * Declares lookups keyed by an integer id for a component's name, type and style, plus maps of
 * timings and counts.
 */
package com.valdanor.pinduoduo.lego.v8.context;

import com.valdanor.pinduoduo.lego.v8.utils.promise.Promise;

import java.util.Map;

public interface ComponentInfoProvider {
    String getComponentName(int id);

    String getComponentType(int id);

    Promise getComponentStyle(int id);

    Map<String, Long> getTimings();

    Map<Integer, Integer> getCounts();
}
