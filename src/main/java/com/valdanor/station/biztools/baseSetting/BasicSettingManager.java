/*
 * Keeps the station's basic settings in three layers: a volatile override set by callers, an
 * in-memory copy, and a JSON string in a key-value store under "settingData". requestSetting and
 * syncSettingData fill the memory copy, write the store and broadcast "msg_setting_change".
 * getSetting reloads the memory copy from the store lazily when it is empty, for example after a
 * restart. Every section getter goes through getCurrentSetting, so an override hides the stored
 * data until clearOverrideSetting runs. The section getters, getCurrentSetting and fetchSetting
 * first ask EfixPatchProxy and return its result when it reports isSupported. Per-user toggles
 * live in the same store, keyed by the session user's uid.
 */
package com.valdanor.station.biztools.baseSetting;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.biztools.R;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.BasicSettingEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.functional.JsonUtil;

public class BasicSettingManager {

    /**
     * Shared store for both the serialized setting and the per-user toggles; every access in this
     * class checks it for null first.
     */
    private static final KvStore settingStore = KvStoreFactory.getStore("basicSetting", false);
    /**
     * In-memory copy; null until a request or sync succeeds or getSetting loads it from the store.
     */
    private static BasicSettingEntity cachedSetting;
    /**
     * When non-null, getCurrentSetting returns this instead of the cached or stored setting;
     * volatile so a value set on one thread is seen by readers on other threads.
     */
    private static volatile BasicSettingEntity overrideSetting;

    /**
     * 请求基础配置
     */
    public static void requestSetting() {
        // Fetches the aggregated setting and replaces the cache only for a body with success set
        // and a non-null result, then persists it and notifies listeners; a null, unsuccessful or
        // failed response keeps whatever was cached before.
        RequestUtil.postWithParams("/api/orion/basic/setting/agg", null, null, new JsonCallback<BasicSettingEntity>() {
            public void onResponse(int statusCode, BasicSettingEntity setting) {
                super.onSuccess(statusCode, setting);
                PLog.i("BasicSettingManager", "onResponse");
                if (setting == null) {
                    return;
                }
                if (setting.success && setting.result != null) {
                    cachedSetting = setting;
                    persistSetting();
                    // Sent after both the cache and the store are updated, so a listener that
                    // calls getSetting sees the new value.
                    MessageCenter2.getInstance().sendMessage(new JsonMessage("msg_setting_change"));
                    PLog.i("BasicSettingManager", "saveData success");
                }
            }

            @Override
            public void onFailure(int code, String errMsg) {
                super.onFailure(code, errMsg);
            }

            @Override
            public void onSuccess(int code, BasicSettingEntity response) {
                // Routes the success callback into onResponse, which calls super.onSuccess itself,
                // so the base class still sees the success.
                onResponse(code, response);
            }
        });
    }

    /**
     * Posts to the same endpoint as requestSetting but gives the response only to the caller's
     * callback; the cache, the store and the change message are left untouched.
     */
    public static void fetchSetting(JsonCallback<BasicSettingEntity> callback){
        // 热修复补丁拦截
        if(EfixPatchProxy.dispatchWithArg(callback, 97).isSupported){
            return;
        }
        RequestUtil.postWithParams("/api/orion/basic/setting/agg", null, null, callback);
    }

    /**
     * 更新基础配置
     */
    public static void setOverrideSetting(BasicSettingEntity setting) {
        // Takes effect on the next getter call; passing null behaves like clearOverrideSetting.
        overrideSetting = setting;
    }

    /**
     * 清除基础配置
     */
    public static void clearOverrideSetting() {
        overrideSetting = null;
    }

    /**
     * 持久化基础配置
     */
    static void persistSetting() {
        // Package-private entry point; the store receives cachedSetting re-serialized with
        // JsonUtil.toJson, not the raw response text.
        saveSettingData();
    }

    /**
     * 同步基础配置数据
     * @param data 基础配置数据
     */
    public static void syncSettingData(String data) {
        if (TextUtils.isEmpty(data)) {
            return;
        }
        PLog.i("BasicSettingManager", "syncSettingData :" + data);
        // Assigned before the null check, so unparseable text clears the memory copy and
        // getSetting then falls back to the previously stored string. Unlike requestSetting, the
        // success flag is not checked here.
        cachedSetting = JsonUtil.fromJson(data, BasicSettingEntity.class);
        if (settingStore != null && cachedSetting != null) {
            // Stores the caller's original string rather than a re-serialized object.
            settingStore.putString("settingData", data);
            MessageCenter2.getInstance().sendMessage(new JsonMessage("msg_setting_change"));
        }
    }

    /**
     * 从本地或内存获取基础配置数据
     */
    public static BasicSettingEntity getSetting() {
        // The store is read only while the memory copy is null. An empty or missing entry returns
        // null, and a parse that yields null leaves the store to be read again on the next call.
        if (cachedSetting == null && settingStore != null) {
            String data = settingStore.getString("settingData");
            if (!TextUtils.isEmpty(data)) {
                cachedSetting = JsonUtil.fromJson(data, BasicSettingEntity.class);
            }
        }
        return cachedSetting;
    }

    /**
     * 持久化基础配置数据
     */
    private static void saveSettingData() {
        if (settingStore != null && cachedSetting != null) {
            settingStore.putString("settingData", JsonUtil.toJson(cachedSetting));
        }
    }

    /**
     * Resolution order is patch result, then override, then getSetting. Copying the volatile field
     * into a local reads it once, so the null test and the return see the same value.
     */
    private static BasicSettingEntity getCurrentSetting() {
        PatchResult patchResult = EfixPatchProxy.dispatch(99);
        if(patchResult.isSupported){
            return (BasicSettingEntity) patchResult.result;
        }
        BasicSettingEntity setting = overrideSetting;
        return setting == null ? getSetting() : setting;
    }

    /**
     * Makes the container visible, binds its click to the reminder's page link for this tag, and
     * shows the tips icon only when pageReminder contains the tag; INVISIBLE rather than GONE
     * keeps the icon's space in the layout.
     */
    public static void bindSettingReminder(ViewGroup container, String tag) {
        container.setVisibility(View.VISIBLE);
        BasicSettingEntity.SettingReminderDTO settingReminder = getSettingReminder();
        // The reminder is read once at bind time and captured by the listener, so a later setting
        // change is not seen until the view is bound again.
        container.setOnClickListener(v -> openReminderPage(settingReminder, tag, container, v));
        if (settingReminder != null && settingReminder.pageReminder != null && settingReminder.pageReminder.contains(tag)) {
            NullSafeOps.setVisibility(container.findViewById(R.id.iv_tips), View.VISIBLE);
        } else {
            NullSafeOps.setVisibility(container.findViewById(R.id.iv_tips), View.INVISIBLE);
        }
    }

    private static BasicSettingEntity.SettingReminderDTO getSettingReminder() {
        PatchResult patchResult = EfixPatchProxy.dispatch(108);
        if(patchResult.isSupported){
            return (BasicSettingEntity.SettingReminderDTO) patchResult.result;
        }
        BasicSettingEntity currentSetting = getCurrentSetting();
        if(currentSetting != null && currentSetting.result != null && currentSetting.result.settingReminder != null){
            return currentSetting.result.settingReminder;
        }
        return null;
    }

    /**
     * Does nothing without a reminder or its pageLink block. Tags map to links as batch_in to
     * batchIn, photo_in to captureIn, scan_out to scanOut, photo_out to captureOut and scan_in to
     * scanIn.
     */
    private static void openReminderPage(BasicSettingEntity.SettingReminderDTO settingReminder, String tag, ViewGroup container, View v) {
        if (settingReminder != null && settingReminder.pageLink != null) {
            String pageLink = null;
            // Switches on the tag's hash code and confirms each case with a string equality, so
            // only an exact tag selects a link; any other tag leaves pageLink null, which is still
            // passed to navigateByUrl.
            switch (NullSafeOps.safeStringHashCode(tag)) {
                case -1694132150:
                    if (NullSafeOps.safeStringEquals(tag, "batch_in")) {
                        pageLink = settingReminder.pageLink.batchIn;
                    }
                    break;
                case -1274270126:
                    if (NullSafeOps.safeStringEquals(tag, "photo_in")) {
                        pageLink = settingReminder.pageLink.captureIn;
                    }
                    break;
                case -890167668:
                    if (NullSafeOps.safeStringEquals(tag, "scan_out")) {
                        pageLink = settingReminder.pageLink.scanOut;
                    }
                    break;
                case -847662143:
                    if (NullSafeOps.safeStringEquals(tag, "photo_out")) {
                        pageLink = settingReminder.pageLink.captureOut;
                    }
                    break;
                case 1910947367:
                    if (NullSafeOps.safeStringEquals(tag, "scan_in")) {
                        pageLink = settingReminder.pageLink.scanIn;
                    }
                    break;
                default:
                    break;
            }
            RouteNavigator.getInstance().navigateByUrl(container.getContext(), pageLink);
        }
    }

    /**
     * Returns null when no setting is available or it lacks basicSettingResult; getPreCheckResult
     * and getSettingReminder follow the same null convention.
     */
    public static BasicSettingEntity.StationSettingDetailDTO getStationSettingDetail() {
        PatchResult patchResult = EfixPatchProxy.dispatch(101);
        if(patchResult.isSupported){
            return (BasicSettingEntity.StationSettingDetailDTO) patchResult.result;
        }
        BasicSettingEntity currentSetting = getCurrentSetting();
        if(currentSetting != null && currentSetting.result != null && currentSetting.result.basicSettingResult != null){
            return currentSetting.result.basicSettingResult;
        }
        return null;
    }

    /**
     * Unlike the sibling getters, when no patch applies it never returns null: a missing section
     * yields a new default GrayConfigDTO, so callers can read its flags without a null check.
     */
    public static BasicSettingEntity.GrayConfigDTO getGrayConfig() {
        PatchResult patchResult = EfixPatchProxy.dispatch(103);
        if(patchResult.isSupported){
            return (BasicSettingEntity.GrayConfigDTO) patchResult.result;
        }
        BasicSettingEntity currentSetting = getCurrentSetting();
        if(currentSetting != null && currentSetting.result != null && currentSetting.result.grayConfig != null){
            return currentSetting.result.grayConfig;
        }
        return new BasicSettingEntity.GrayConfigDTO();
    }

    public static BasicSettingEntity.PreCheckResultDTO getPreCheckResult() {
        PatchResult patchResult = EfixPatchProxy.dispatch(105);
        if(patchResult.isSupported){
            return (BasicSettingEntity.PreCheckResultDTO) patchResult.result;
        }
        BasicSettingEntity currentSetting = getCurrentSetting();
        if(currentSetting != null && currentSetting.result != null && currentSetting.result.preCheckResult != null){
            return currentSetting.result.preCheckResult;
        }
        return null;
    }

    public static void setLightBarOpen(boolean open) {
        if(settingStore != null){
            // Keyed per user by uid, so each account on the device keeps its own choice.
            settingStore.putBoolean("isLightBarOpen_"+ AppSession.getInstance().getUserInfo().getUid(), open);
        }
    }

    public static boolean isLightBarOpen() {
        if(settingStore != null){
            // Defaults to true for a user who never set it, but reads false when the store is
            // unavailable.
            return settingStore.getBoolean("isLightBarOpen_"+ AppSession.getInstance().getUserInfo().getUid(), true);
        }
        return false;
    }

    public static void setBigContinueOpen(boolean open) {
        if(settingStore != null){
            settingStore.putBoolean("isBigContinueOpen_"+ AppSession.getInstance().getUserInfo().getUid(), open);
        }
    }

    public static boolean isBigContinueOpen() {
        if(settingStore != null){
            // Defaults to false whether the key is absent or the store is unavailable.
            return settingStore.getBoolean("isBigContinueOpen_"+ AppSession.getInstance().getUserInfo().getUid(), false);
        }
        return false;
    }
}
