/*
 * Switches and tuning values for the config SDK, each a default method so implementers override
 * only what they need. Most boolean checks default to false, and fixExpRequestAbandoned is the
 * only one that is constant true. The ab, config and experiment report frequencies default to "1"
 * and the general one to "200", while the delay-time methods echo the caller's default.
 * openGetManufacture is the only default that reads remote state.
 */
package com.valdanor.pinduoduo.arch.config.mango;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

public interface IControlCenter {
    default boolean shouldExpConfigCheck() {
        return false;
    }

    default boolean openVidTriggerReport() {
        return false;
    }

    default boolean openExpTagSingleTaskReport() {
        return false;
    }


    default String getReportAbFrequency() {
        return "1";
    }

    default String getReportConfigFrequency() {
        return "1";
    }

    default String getReportExpFrequency() {
        return "1";
    }

    default String getReportFrequency() {
        return "200";
    }

    default String getReportLocalDataEmptyGray() {
        return "0";
    }


    default boolean getDefaultTitanUpdateConfig() {
        return false;
    }

    default boolean openTitanUpdateConfigSwitch() {
        return false;
    }

    default boolean openTitanUpdateABDefault() {
        return false;
    }

    default boolean openTitanUpdateExpSwitch(String expKey) {
        return false;
    }

    /**
     * Returns the string "0", not a boolean, even though the name reads like a switch.
     */
    default String openTitanUpdateABSwitch(String abKey) {
        return "0";
    }

    default boolean isDefaultInitTitanProcess() {
        return false;
    }

    /**
     * Both delay-time methods return the caller's defaultTime unchanged unless overridden.
     */
    default String getExpDelayUpdateTime(String key, String defaultTime) {
        return defaultTime;
    }

    default String getABDelayUpdateTime(String key, String defaultTime) {
        return defaultTime;
    }

    default boolean openMMKVErrorBottom() {
        return false;
    }

    default boolean deleteUselessTempFile() {
        return false;
    }

    default boolean openCheckUidChange() {
        return false;
    }

    /**
     * Returns the string "false", not a boolean.
     */
    default String openGetAppArch() {
        return "false";
    }

    default boolean openGetManufacture() {
        // True only when the experiment value is exactly "true"; a missing value falls back to
        // "false", giving false.
        return SafeCalls.equals("true", (Object) RemoteConfig.instance().getExpValue("open_get_manufacture_6480", "false"));
    }

    default boolean fixExpRequestAbandoned() {
        return true;
    }
}
