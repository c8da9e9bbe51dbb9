/*
 * Declares a source that supplies a list of component ID strings.
 */
package com.valdanor.station.web.config;

import java.util.List;

/**
 * 组件ID的来源
 */
public interface ComponentIdSource {
    List<String> getComponentIds();
}
