/*
 * Yes/no switch that StartupAbHelper checks before comparing stored and live values.
 */
package com.valdanor.pinduoduo.startup2;

public interface AbSwitch {
    boolean isEnabled();
}
