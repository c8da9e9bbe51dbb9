/*
 * Provides a RemoteConfig that keeps no state and does no work. Lookups hand back the caller's
 * default, or an empty string, zero or null. Listener registration and unregistration are ignored,
 * and the boolean variants report false. Update, clear and reporting calls do nothing. The only
 * method with behaviour is header(), which builds a header value from a fixed prefix, the app
 * number from CommonResourceSupplier and the formatted app version. Since nothing is stored, the
 * methods can be called in any order and repeated calls give the same results.
 */
package com.valdanor.pinduoduo.arch.config.internal;

import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.pinduoduo.arch.config.AbChangedListener;
import com.valdanor.pinduoduo.arch.config.AbVersionListener;
import com.valdanor.pinduoduo.arch.config.ConfigCvvListener;
import com.valdanor.pinduoduo.arch.config.ConfigStatListener;
import com.valdanor.pinduoduo.arch.config.ContentListener;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.GlobalListener;
import com.valdanor.pinduoduo.arch.config.HeaderInteractor;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.debugger.IDebugger;
import com.valdanor.pinduoduo.arch.config.internal.ab.ABStrategyInfo;
import com.valdanor.pinduoduo.arch.config.internal.abexp.ABExpStrategyInfo;
import com.valdanor.pinduoduo.arch.config.internal.util.CommonResourceSupplier;
import com.valdanor.pinduoduo.arch.config.util.MUtils;

import java.util.List;
import java.util.Map;

public class DummyRemoteConfig extends RemoteConfig {
    /**
     * Prepended unchanged to the header value built in header().
     */
    private static final String gatewayValuePrefix = "V4:";

    @Override
    public IDebugger getConfigDebugger() {
        // All three debugger getters return null, so there is no debugger to attach through this
        // class.
        return null;
    }

    @Override
    public IDebugger getAbDebugger() {
        return null;
    }

    @Override
    public IDebugger getMonikaDebugger() {
        return null;
    }

    @Override
    public void onLoggingStateChanged(String loggingState){
    }

    @Override
    public void configuration(Configuration configuration) {

    }

    @Override
    public Configuration getConfiguration() {
        return null;
    }

    @Override
    public void registerGlobalListener(GlobalListener listener) {

    }

    @Override
    public void unRegisterGlobalListener(GlobalListener listener) {

    }

    @Override
    public void registerAbVersionListener(AbVersionListener listener) {

    }

    @Override
    public void unRegisterAbVersionListener(AbVersionListener listener) {

    }

    @Override
    public void registerConfigCvvListener(ConfigCvvListener listener) {

    }

    @Override
    public void unRegisterConfigCvvListener(ConfigCvvListener listener) {

    }

    @Override
    public void registerConfigStatListener(ConfigStatListener listener) {

    }

    @Override
    public void unRegisterConfigStatListener(ConfigStatListener listener) {

    }

    @Override
    public void registerAbChangedListener(AbChangedListener listener) {

    }

    @Override
    public void unRegisterAbChangedListener(AbChangedListener listener) {

    }

    @Override
    public boolean registerListener(String key, boolean updateNow, ContentListener listener) {
        return false;
    }

    @Override
    public boolean unregisterListener(String key, ContentListener listener) {
        return false;
    }

    @Override
    public void registerExpKeyChangedListener(String expKey, boolean fromRegister, ExpKeyChangeListener listener) {

    }

    @Override
    public void unRegisterExpKeyChangeListener(String expKey, ExpKeyChangeListener listener) {

    }

    @Override
    public boolean registerABChangeListener(String key, boolean updateNow, AbChangedListener listener) {
        return false;
    }

    @Override
    public boolean unRegisterABChangeListener(String key, AbChangedListener listener) {
        return false;
    }

    @Override
    public boolean getGrayValue(String key, boolean defaultValue) {
        return defaultValue;
    }

    @Override
    public String getTagsByKeys(List<String> keys) {
        return "";
    }

    @Override
    public String getExpTag(String key) {
        return "";
    }

    @Override
    public String getExpTagForReport(boolean b, ReportType2 type, long version, Map<String, String> abMap, Map<String, String> extraABMap, Map<String, List<Long>> exposureEventPairs, Map<String, List<Float>> realtimeEventPairs) {
        return null;
    }

    @Override
    public void reportKeysUsingWhenStartup() {

    }

    @Override
    public boolean isUseABExpNewStore() {
        return false;
    }

    @Override
    public boolean isUseABNewStore() {
        return false;
    }

    @Override
    public String getExpValue(String s, String s1) {
        return s1;
    }

    @Override
    public String getExpTagByPageSn(String s) {
        return "";
    }

    @Override
    public String getExpTagForTrack(String s) {
        return "";
    }

    @Override
    public String getExpTagForTrack(Map<String, String> map) {
        return "";
    }

    @Override
    public ABExpStrategyInfo getExpItem(String s) {
        return null;
    }

    @Override
    public ABStrategyInfo getABItem(String s) {
        return null;
    }

    @Override
    public void clearExpAb() {

    }

    @Override
    public String getCVVIgnoreAppVersion() {
        return "";
    }

    @Override
    public String getConfigCurVersion() {
        return "";
    }

    @Override
    public long getAbCurVersion() {
        return 0L;
    }

    @Override
    public long getMonicaCurVersion() {
        return 0;
    }

    @Override
    public String get(String key, String defaultValue) {
        return defaultValue;
    }

    @Override
    public boolean isFlowControl(String key, boolean defaultV) {
        return defaultV;
    }

    @Override
    public boolean manualTrackTag(String ignoredKey, Map<String, String> map) {
        return false;
    }

    @Override
    public void setIsActivityDuration(boolean isActivityDuration) {

    }

    @Override
    public boolean isUpdateToDate(int i) {
        return false;
    }

    @Override
    public boolean isUpdatingStatusDuringProcess(int i) {
        return false;
    }

    @Override
    public Object getUpdateFlagLock(int i) {
        // No lock object exists in this class, so null is returned for every index.
        return null;
    }

    @Override
    public boolean isUpdatedCurrentProcess(int i) {
        return false;
    }

    @Override
    public void updateConfigManually() {

    }

    @Override
    public void updateABManually() {

    }

    @Override
    public void updateABExpManual() {

    }

    @Override
    public void updatePddConfig(String pddConfig) {

    }

    @Override
    public boolean isNewMonica() {
        return false;
    }

    @Override
    public void clear() {

    }

    @Override
    public HeaderInteractor header() {
        // A new anonymous HeaderInteractor is created on every call; it shares only the static
        // prefix.
        return new HeaderInteractor() {
            @Override
            public String value() {
                return gatewayValuePrefix + CommonResourceSupplier.appNumberSupplier.get() + "." + MUtils.getFormat2AppVersion();
            }

            @Override
            public String name() {
                return "PDD-CONFIG";
            }

            @Override
            public void onIncoming(String value) {

            }
        };
    }

    @Override
    public void dispatchConfigVersion(String version) {
    }

    @Override
    public void explicitUpdate() {

    }

}
