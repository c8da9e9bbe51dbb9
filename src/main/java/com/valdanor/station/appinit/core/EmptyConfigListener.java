/*
 * A ConfigSnapshot implementation that adds no state or behavior.
 */
package com.valdanor.station.appinit.core;

import com.valdanor.pinduoduo.arch.config.ConfigSnapshot;

public class EmptyConfigListener implements ConfigSnapshot {
}
