/*
 * Decides, for each component name, whether it uses the new directory, whether it should be
 * migrated, and whether it is on the clean blacklist. All three checks are gated by the delegate's
 * migration flag. They read one lazily loaded model parsed from the JSON config key
 * component.comp_use_new_dir_key_map. The first getGrayModel call parses that key and registers a
 * listener, so later config changes reparse it and replace the static model. Within a model, the
 * exact and prefix allow lists are built once from fixed lists plus map entries whose AB key is
 * true, then cached on that instance. In isNewDirComp the order of precedence is the blacklist,
 * then the exact allow list, then prefix matching.
 */
package com.valdanor.pinduoduo.arch.vita.utils;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.ConfigProvider;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewDirCompUtils {

    private static final String TAG = "Vita.NewDirCompUtils";
    private static final String VITA_USE_NEW_DIR_KEY_CONFIG = "component.comp_use_new_dir_key_map";
    private static final String DEFAULT_CONFIG = "{}";
    /**
     * Set after the first load and listener registration so both happen once; it is never reset,
     * so later updates arrive only through the listener.
     */
    private static boolean initialized = false;
    private static NewDirCompGrayModel grayModel;


    /**
     * 是否使用新目录
     *
     * @param org 组件名称
     *
     * @return 新为true；旧为false
     */
    public static boolean isNewDirComp(String org) {

        if (!VitaContext.getDelegate().isMigrationEnabled()) {
            return false;
        }

        if(TextUtils.isEmpty(org)) return false;

        NewDirCompGrayModel compGrayModel = getGrayModel();

        if (compGrayModel == null) return false;

        // The blacklist is checked first, so a component listed there and also in an allow list or
        // prefix list is rejected.
        if (compGrayModel.getNewDirBlackListComps().contains(org)) return false;

        if (compGrayModel.getNewDirWhiteComps().contains(org)) return true;

        // Prefix match, for example prefix "pay." accepts "pay.checkout"; empty prefixes are
        // skipped because every string starts with the empty string.
        Iterator iterator = NullSafeOps.safeIterator(compGrayModel.getNewDirPrefixWhiteComp());
        while (iterator.hasNext()) {
            String prefixStr = (String) iterator.next();
            if (!TextUtils.isEmpty(prefixStr) && org.startsWith(prefixStr)) return true;
        }

        return false;
    }

    /**
     * 是否迁移
     *
     *
     * @param org 组件名称
     *
     * @return 迁移为true
     */
    public static boolean isMigrateComp(String org) {
        if (!VitaContext.getDelegate().isMigrationEnabled()) {
            return false;
        }
        if(TextUtils.isEmpty(org)) return false;

        NewDirCompGrayModel compGrayModel = getGrayModel();

        if (compGrayModel == null) return false;


        // Migration requires absence from the migrate blacklist and a true isNewDirComp result, so
        // a component on the new-dir blacklist is never migrated even when the migrate blacklist
        // omits it.
        if (compGrayModel.getMigrateBlackListComps().contains(org)) {
            return false;
        }
        return isNewDirComp(org);

    }

    /**
     * 是否在清理黑名单中
     *
     * @param org 组件名称
     *
     * @return 在清理黑名单中为true
     */
    public static boolean isCleanComp(String org) {
        if (!VitaContext.getDelegate().isMigrationEnabled()) {
            return false;
        }
        if(TextUtils.isEmpty(org)) return false;

        NewDirCompGrayModel compGrayModel = getGrayModel();

        if (compGrayModel == null) return false;

        // Here membership yields true, meaning the component is on the clean blacklist; there is
        // no allow list or prefix step.
        return compGrayModel.getCleanBlackListComps().contains(org);

    }


    public static NewDirCompGrayModel getGrayModel() {

        if (!initialized) {
            loadGrayModel();
            ConfigProvider configProvider = VitaContext.getConfigCenter();
            configProvider.registerConfigListener(VITA_USE_NEW_DIR_KEY_CONFIG, false, NewDirCompUtils::onGrayConfigChanged);
            initialized = true;
        }
        return grayModel;
    }

    private static void loadGrayModel() {
        // A missing key gives "{}", and a null parse result is replaced by an empty model, so
        // grayModel is never null after this call.
        String v3Config = VitaContext.getConfigCenter().getString(VITA_USE_NEW_DIR_KEY_CONFIG, DEFAULT_CONFIG);
        NewDirCompGrayModel model =  JSONFormatUtils.fromJson(v3Config, NewDirCompGrayModel.class);
        grayModel = model == null ? new NewDirCompGrayModel() : model;
    }

    /**
     * Replacing the whole model instance discards its cached allow lists, so AB results are
     * evaluated again on the next query.
     */
    private static void onGrayConfigChanged(String key, String newVal) {
        loadGrayModel();
        Logger.i(TAG, "component.comp_use_new_dir_key_map change");
    }


    public static class NewDirCompGrayModel {

        @SerializedName("new_dir_gray_components")
        private Map<String, String> grayComps = new HashMap<>();

        @SerializedName("new_dir_components")

        private List<String> newDirComps = new ArrayList<>();


        @SerializedName("new_dir_prefix_gray_components")
        private Map<String, String> prefixGrayComps = new HashMap<>();

        @SerializedName("new_dir_prefix_components")
        private List<String> prefixComps = new ArrayList<>();


        @SerializedName("new_dir_blacklist_components")
        private List<String> blackListComps = new ArrayList<>();

        @SerializedName("migrate_blacklist_components")
        private List<String> migrateBlackListComps = new ArrayList<>();

        @SerializedName("clean_blacklist_components")
        private List<String> cleanBlackList = new ArrayList<>();


        /**
         * Cache of newDirComps plus the keys of grayComps whose AB key is on; null means not yet
         * computed.
         */
        private List<String> newDirWhiteComps;

        private List<String> newDirPrefixWhiteComp;


        /**
         * When the field is null, for example when the JSON sets it to null, these getters return
         * a new empty list, so callers can call contains directly.
         */
        public List<String> getCleanBlackListComps() {
            if (cleanBlackList == null) return new ArrayList<>();
            Logger.i(TAG, "clean blacklist size: %s", NullSafeOps.safeListSize(cleanBlackList));
            return cleanBlackList;
        }


        public List<String> getMigrateBlackListComps() {
            if (migrateBlackListComps == null) return new ArrayList<>();
            Logger.i(TAG, "migrate blacklist size: %s", NullSafeOps.safeListSize(migrateBlackListComps));
            return migrateBlackListComps;
        }

        public List<String> getNewDirBlackListComps() {
            if (blackListComps == null) return new ArrayList<>();
            Logger.i(TAG, "blackListComps size: %s", NullSafeOps.safeListSize(blackListComps));
            return blackListComps;
        }


        public List<String> getNewDirWhiteComps() {
            if (newDirWhiteComps != null) {
                return newDirWhiteComps;
            }

            // Copies newDirComps, then appends each key whose AB value is non-empty and true; for
            // example {"a":"ab_x"} adds "a" only when ab_x is on. The result is cached, so later
            // AB changes are not seen until the model is reloaded.
            List<String> result = new ArrayList<>(newDirComps);
            Set<Map.Entry<String, String>> entries = grayComps.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String ab = entry.getValue();
                if (!TextUtils.isEmpty(ab) && AbTest.isTrue(ab, false)) {
                    result.add(entry.getKey());
                }
            }
            newDirWhiteComps = result;
            Logger.i(TAG, "newDirWhiteComps size: %s", NullSafeOps.safeListSize(result));
            return newDirWhiteComps;
        }

        public List<String> getNewDirPrefixWhiteComp() {
            if (newDirPrefixWhiteComp != null) {
                return newDirPrefixWhiteComp;
            }

            List<String> result = new ArrayList<>(prefixComps);
            Set<Map.Entry<String, String>> entries = prefixGrayComps.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String ab = entry.getValue();
                if (!TextUtils.isEmpty(ab) && AbTest.isTrue(ab, false)) {
                    result.add(entry.getKey());
                }
            }
            newDirPrefixWhiteComp = result;
            Logger.i(TAG, "newDirPrefixWhiteComp size: %s", NullSafeOps.safeListSize(newDirPrefixWhiteComp));
            return newDirPrefixWhiteComp;
        }

    }
}
