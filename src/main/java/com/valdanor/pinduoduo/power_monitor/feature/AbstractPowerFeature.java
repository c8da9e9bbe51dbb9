/*
 * Base for power features: it holds the power profile, a logging tag and two thread-safe maps
 * keyed by scene, and it converts power and time into energy. The record hooks only log, and both
 * checks return true until a subclass overrides them.
 */
package com.valdanor.pinduoduo.power_monitor.feature;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.power.base.PowerProfile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public abstract class AbstractPowerFeature implements PowerFeature {
    PowerProfile profile;
    protected String tag;
    protected final Map<String, Long> chargeDiffs;
    protected final Map<String, Long> chargeMarks;

    public AbstractPowerFeature(PowerProfile profile) {
        // getTag runs inside the constructor, before any subclass field initialisers, so an
        // override must return its value without reading its own fields.
        this.tag = this.getTag();
        this.chargeDiffs = new ConcurrentHashMap<>();
        this.chargeMarks = new ConcurrentHashMap<>();
        this.profile = profile;
    }

    @Override
    public void startRecord(Map<String, String> data) {
        Logger.i(this.tag, "start record");
    }

    @Override
    public void stopRecord(Map<String, String> data) {
        Logger.i(this.tag, "stop record");
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    // multiplies the average by the elapsed milliseconds converted to hours
    protected double calcEnergy(double power, long timeMs) {
        // For example, 200 over 1,800,000 ms gives 200 * 0.5 = 100; a power or a time of zero or
        // less gives 0.
        return power > 0.0 && timeMs > 0L ? power * (double)timeMs / 1000.0 / 3600.0 : 0.0;
    }

    protected abstract String getTag();
}
