/*
 * Decides whether a component may be installed concurrently, using a gray model parsed from the
 * remote config key component.open_concurrent_install_comps. Beta builds always allow it.
 * Otherwise the blacklist is checked first, then the exact-name whitelist, then the prefix
 * whitelist. The model is loaded lazily on first use and reloaded in full whenever the config
 * changes.
 */
package com.valdanor.pinduoduo.arch.vita.fs.util;

import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.google.gson.annotations.SerializedName;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ConcurrentInstallCompUtils {
    private static boolean initialized = false;
    /**
     * Replaced as a whole on each config change, which also discards the white lists that were
     * lazily derived from the previous model.
     */
    private static CompGrayModel model;

    public static class CompGrayModel {
        @SerializedName("blacklist_components")
        private List<String> blackListComps;

        @SerializedName("components")
        private List<String> comps;

        @SerializedName("gray_components")
        private Map<String, String> grayComps;

        @SerializedName("prefix_components")
        private List<String> prefixComps;

        @SerializedName("prefix_gray_components")
        private Map<String, String> prefixGrayComps;
        /**
         * Derived lists are built on the first getter call and then reused, so their AB flags are
         * evaluated once per model instance.
         */
        private List<String> prefixWhiteComp;
        private List<String> whiteComps;

        /**
         * Gson runs this no-argument constructor before filling fields, so these defaults remain
         * when a key is absent from the JSON; note that prefixWhiteComp and whiteComps are not
         * initialized here.
         */
        public CompGrayModel() {
            this.grayComps = new HashMap();
            this.comps = new ArrayList();
            this.prefixGrayComps = new HashMap();
            this.prefixComps = new ArrayList();
            this.blackListComps = new ArrayList();
        }

        /**
         * When the field is null, returns a fresh empty list rather than storing one; otherwise it
         * logs the size on every call.
         */
        public List<String> getBlackListComps() {
            List<String> list = this.blackListComps;
            if (list == null) {
                return new ArrayList();
            }
            Logger.i("Vita.ConcurrentInstallCompUtils", "blackListComps size: %s", Integer.valueOf(NullSafeOps.safeListSize(list)));
            return this.blackListComps;
        }

        /**
         * Builds the union of the static prefix list and each gray prefix whose AB flag is on; for
         * example, {"abc.": "flag_k"} adds "abc." only when AbTest.isTrue("flag_k", false) holds,
         * and an empty flag name is skipped.
         */
        public List<String> getPrefixWhiteComp() {
            if (this.prefixWhiteComp == null) {
                ArrayList arrayList = new ArrayList(this.prefixComps);
                for (Map.Entry<String, String> entry : this.prefixGrayComps.entrySet()) {
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(value) && AbTest.isTrue(value, false)) {
                        arrayList.add(entry.getKey());
                    }
                }
                this.prefixWhiteComp = arrayList;
                Logger.i("Vita.ConcurrentInstallCompUtils", "prefixWhiteComp size: %s", Integer.valueOf(NullSafeOps.safeListSize(arrayList)));
            }
            return this.prefixWhiteComp;
        }

        /**
         * Same derivation as the prefix list, applied to exact component names and their AB flags.
         */
        public List<String> getWhiteComps() {
            if (this.whiteComps == null) {
                ArrayList arrayList = new ArrayList(this.comps);
                for (Map.Entry<String, String> entry : this.grayComps.entrySet()) {
                    String value = entry.getValue();
                    if (!TextUtils.isEmpty(value) && AbTest.isTrue(value, false)) {
                        arrayList.add(entry.getKey());
                    }
                }
                this.whiteComps = arrayList;
                Logger.i("Vita.ConcurrentInstallCompUtils", "whiteComps size: %s", Integer.valueOf(NullSafeOps.safeListSize(arrayList)));
            }
            return this.whiteComps;
        }
    }

    /**
     * The blacklist wins over both whitelists: an id "x.y" that is blacklisted returns false even
     * when "x.y" is whitelisted or "x." is a listed prefix.
     */
    public static boolean isComponentConcurrent(String componentId) {
        if (AppBuildConfig.isBeta) {
            return true;
        }
        if (TextUtils.isEmpty(componentId)) {
            return false;
        }
        CompGrayModel grayModel = getGrayModel();
        if (grayModel == null) {
            return false;
        }
        if (grayModel.getBlackListComps().contains(componentId)) {
            return false;
        }
        if (grayModel.getWhiteComps().contains(componentId)) {
            return true;
        }
        Iterator<String> it = NullSafeOps.safeListIterator(grayModel.getPrefixWhiteComp());
        while (it.hasNext()) {
            String next = it.next();
            // An empty prefix is skipped because startsWith("") would match every id.
            if (!TextUtils.isEmpty(next) && componentId.startsWith(next)) {
                return true;
            }
        }
        return false;
    }

    private static void loadGrayModel() {
        // A missing config falls back to "{}", which yields the constructor defaults; a null parse
        // result is replaced by a default model, so model is non-null after this method returns
        // normally.
        CompGrayModel compGrayModel = JSONFormatUtils.fromJson(VitaContext.getConfigCenter().getConfiguration("component.open_concurrent_install_comps", "{}"), CompGrayModel.class);
        if (compGrayModel == null) {
            compGrayModel = new CompGrayModel();
        }
        model = compGrayModel;
    }

    private static void onGrayModelChanged(String key, String newValue) {
        loadGrayModel();
        Logger.i("Vita.ConcurrentInstallCompUtils", "component.open_concurrent_install_comps change");
    }

    public static CompGrayModel getGrayModel() {
        if (!initialized) {
            loadGrayModel();
            // The listener is registered only on the first call, and later changes go through
            // onGrayModelChanged.
            VitaContext.getConfigCenter().registerConfigListener("component.open_concurrent_install_comps", false, (key, newValue) -> onGrayModelChanged(key, newValue));
            initialized = true;
        }
        return model;
    }
}
