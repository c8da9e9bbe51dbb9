/*
 * Holds the Lego runtime's feature switches and tunables as process-wide static caches, each
 * filled lazily on its getter's first call from host configuration or the A/B flag store. A cache
 * field holds -1 until read, then 1 or 0 for a switch, or the parsed number for a tunable. Getters
 * built on LegoUtils.getConfigString also pass a lambda that re-parses a new string through the
 * matching private setter, so those values can change later. Values from getAbFlag stay fixed once
 * read. No lock is taken: the fields are volatile, so racing first calls may each read the config,
 * and the last write wins.
 */
package com.valdanor.pinduoduo.m2.value;

import android.text.TextUtils;
import com.valdanor.el.v8.bridge.NumericParser;
import com.valdanor.el.v8.core.FinalizerWatchStrategy;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.utils.LegoUtils;

public class LegoAbFlags {

    public boolean enabled = false;

    // Cached config values; -1 means not read yet.
    private static volatile int reportPageUrl = -1;
    private static volatile int blockM1Cache = -1;
    private static volatile int vmQsort = -1;
    private static volatile int promiseThreadCheck = -1;
    private static volatile int vmNativeDesc = -1;
    private static volatile int vmFunctionName = -1;
    private static volatile int promiseQueue = -1;
    private static volatile int opJniCallN = -1;

    /**
     * Loaded under a debug or a release key, chosen by the host's debug state on the first read
     * (see isVmLeak).
     */
    private static volatile int vmLeak = -1;

    /**
     * These public fields are never loaded from configuration in this class and stay -1 until a
     * caller stores a value. isExternalFlagOn and isExternalOptionOn treat -1 as off.
     */
    public static volatile int externalFlag = -1;
    public static volatile int externalOption = -1;
    public static volatile int externalSetting = -1;

    /**
     * Read eagerly during class initialisation rather than lazily, so LegoDependency.getHost()
     * must already be usable when this class is first touched. The value reflects the config at
     * that moment.
     */
    public static String preStaticObjInitSize = LegoDependency.getHost().getConfigString("lego.pre_static_obj_init_new_size", "-1");

    private static volatile int optJniCaller = -1;
    private static volatile int trackDeserializeLength = -1;
    private static volatile int useNewOpFunction6990 = -1;
    private static volatile int checkInitNative = -1;
    private static volatile int useNewOpFunction7000 = -1;
    private static volatile int useNewOpFunction7100 = -1;

    private static volatile int checkFunctionWithState = -1;
    private static volatile int reportFunctionWithState = -1;
    private static volatile int useConstantVariable = -1;

    private static volatile int successiveTrackGap = -1;
    private static volatile int fixUndefinedLength = -1;
    private static volatile int updateDynamicRatio = -1;
    private static volatile int changeDpDisplayWidth = -1;
    private static volatile int reportCallFunctionError = -1;
    private static volatile int releaseAnimationValue = -1;
    private static volatile int vmWatchStrategy = -1;
    private static volatile int useFinalizeWatch = -1;
    private static volatile int useNewAnimationListener = -1;

    private static volatile int unusedCachedFlag = -1;

    private static volatile int optComputeTask = -1;
    private static volatile int fixCustomPropertyLeak = -1;
    private static volatile int fixExpressionDestroy = -1;
    private static volatile int unusedLegacyFlag = -1;
    private static volatile int fixInitVmMultiple = -1;
    private static volatile int skipDisplayMetrics = -1;
    private static volatile int readFileMode = -1;
    private static volatile int recordRootFunc = -1;
    private static volatile int autoReleaseJsFunction = -1;

    private static volatile int flatTransform = -1;

    private static volatile int unusedReservedFlag = -1;
    private static volatile int unusedSpareFlag = -1;

    private static volatile int optMeasureTextElement = -1;

    // Options sent to the native VM as seFlags bits (VMState) and its call path; the callers name
    // no config keys, so each flag is read under a key named after it.
    private static volatile int seFlagBit0 = -1;
    private static volatile int seFlagBit3 = -1;
    private static volatile int seFlagBit5 = -1;
    private static volatile int seFlagBit7 = -1;
    private static volatile int seFlagBit7Alt = -1;
    private static volatile int seFlagBit10 = -1;
    private static volatile int seFlagBit11 = -1;
    private static volatile int seFlagBit12 = -1;
    private static volatile int seFlagBit13 = -1;
    private static volatile int seFlagBit14 = -1;
    private static volatile int callNoFfi = -1;
    private static volatile int componentViewPool = -1;
    private static volatile int markNodeRender = -1;

    /**
     * Returns the configured gap, clamped to at least 5000, or 30000 when the string is empty or
     * not an int. For example, "1200" gives 5000, "60000" gives 60000 and "abc" gives 30000. The
     * result is never -1, so the config is read only once, and with no update hook the value stays
     * fixed for the process.
     */
    public static int getSuccessiveTrackGap() {
        if (successiveTrackGap == -1) {
            String gap = LegoDependency.getHost().getConfigString("lego.successive_track_gap", "");
            if (TextUtils.isEmpty(gap)) {
                // TextUtils.isEmpty also covers a null return from the host.
                successiveTrackGap = 30000;
            } else {
                try {
                    // Integer.parseInt throws NumberFormatException on text such as "30s" or on
                    // values beyond int range; the catch turns that into the 30000 default.
                    successiveTrackGap = Math.max(Integer.parseInt(gap), 5000);
                } catch (Exception e) {
                    successiveTrackGap = 30000;
                }
            }
        }
        return successiveTrackGap;
    }

    public static boolean isFixUndefinedLength() {
        if (fixUndefinedLength == -1) {
            // The string counts as on only when it equals "true". The lambda lets a later config
            // update rewrite this cache through setFixUndefinedLength, without waiting for another
            // read.
            fixUndefinedLength = parseBoolFlag(LegoUtils.getConfigString("ab_lego_fix_undefined_length_6980", "false", false, s -> setFixUndefinedLength(s)));
        }
        return fixUndefinedLength == 1;
    }

    public static boolean isUpdateDynamicRatio() {
        if (updateDynamicRatio == -1) {
            // getAbFlag switches have no update hook. Whatever the A/B store returns on the first
            // call (with true as the fallback here) is kept for the life of the process.
            updateDynamicRatio = LegoUtils.getAbFlag("ab_lego_enable_update_dynamic_ratio_6900", true) ? 1 : 0;
        }
        return updateDynamicRatio == 1;
    }

    public static boolean isChangeDpDisplayWidth() {
        if (changeDpDisplayWidth == -1) {
            changeDpDisplayWidth = LegoUtils.getAbFlag("ab_lego_android_change_dp_display_width_init_6900", false) ? 1 : 0;
        }
        return changeDpDisplayWidth == 1;
    }

    public static boolean isReportCallFunctionError() {
        if (reportCallFunctionError == -1) {
            reportCallFunctionError = LegoUtils.getAbFlag("ab_lego_android_report_call_function_error_6980", false) ? 1 : 0;
        }
        return reportCallFunctionError == 1;
    }

    public static boolean isReleaseAnimationValue() {
        if (releaseAnimationValue == -1) {
            releaseAnimationValue = parseBoolFlag(LegoUtils.getConfigString("ab_lego_enable_release_animation_value_6920", "false", false, s -> setReleaseAnimationValue(s)));
        }
        return releaseAnimationValue == 1;
    }

    public static int getVmWatchStrategy() {
        if (vmWatchStrategy == -1) {
            // The host string is parsed with 0 as the fallback. If it parses to -1, the cache
            // still looks unread, so every call reads and parses again.
            vmWatchStrategy = NumericParser.parseInt(LegoDependency.getHost().getConfigString("ab_lego_android_vm_watch_strategy_6910", ""), 0);
            // FinalizerWatchStrategy.register runs only on the call that loads a positive value.
            // Later calls return the cache without registering again, and a strategy of 0 or below
            // never registers.
            if (vmWatchStrategy > 0) {
                FinalizerWatchStrategy.register();
            }
        }
        return vmWatchStrategy;
    }

    /**
     * Goes through getVmWatchStrategy, so the first check here can also trigger the registration.
     */
    public static boolean isVmWatchStrategyEnabled() {
        return getVmWatchStrategy() > 0;
    }

    public static boolean isUseFinalizeWatch() {
        if (useFinalizeWatch == -1) {
            useFinalizeWatch = parseBoolFlag(LegoUtils.getConfigString("ab_lego_enable_use_finalize_watch_6940", "false", false, s -> setUseFinalizeWatch(s)));
        }
        return useFinalizeWatch == 1;
    }

    public static boolean isUseNewAnimationListener() {
        if (useNewAnimationListener == -1) {
            useNewAnimationListener = parseBoolFlag(LegoUtils.getConfigString("ab_lego_use_new_animation_listener_6920", "false", false, s -> setUseNewAnimationListener(s)));
        }
        return useNewAnimationListener == 1;
    }

    public static boolean isOptComputeTask() {
        if (optComputeTask == -1) {
            optComputeTask = parseBoolFlag(LegoUtils.getConfigString("ab_lego_opt_compute_task_6950", "false", false, s -> setOptComputeTask(s)));
        }
        return optComputeTask == 1;
    }

    public static boolean isFixCustomPropertyLeak() {
        if (fixCustomPropertyLeak == -1) {
            // Unlike its neighbours, this switch falls back to "true", so it stays on unless
            // config supplies some other string.
            fixCustomPropertyLeak = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_fix_custom_property_leak_6950", "true", false, s -> setFixCustomPropertyLeak(s)));
        }
        return fixCustomPropertyLeak == 1;
    }

    public static boolean isFixExpressionDestroy() {
        if (fixExpressionDestroy == -1) {
            fixExpressionDestroy = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_fix_expression_destroy_6950", "false", false, s -> setFixExpressionDestroy(s)));
        }
        return fixExpressionDestroy == 1;
    }

    public static boolean isFixInitVmMultiple() {
        if (fixInitVmMultiple == -1) {
            fixInitVmMultiple = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_fix_init_vm_multiple_6990", "false", false, s -> setFixInitVmMultiple(s)));
        }
        return fixInitVmMultiple == 1;
    }

    public static boolean isSkipDisplayMetrics() {
        if (skipDisplayMetrics == -1) {
            skipDisplayMetrics = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_skip_display_metrics_6980", "false", false, s -> setSkipDisplayMetrics(s)));
        }
        return skipDisplayMetrics == 1;
    }

    public static int getReadFileMode() {
        if (readFileMode == -1) {
            // A tunable rather than a switch: the string is parsed as an int with 0 as the
            // fallback, and setReadFileMode re-parses the same way on update. A configured "-1"
            // matches the unread marker, so it would be re-read on each call.
            readFileMode = NumericParser.parseInt(LegoUtils.getConfigString("ab_lego_android_read_file_mode_6990", "0", false, s -> setReadFileMode(s)), 0);
        }
        return readFileMode;
    }

    public static boolean isRecordRootFunc() {
        if (recordRootFunc == -1) {
            recordRootFunc = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_record_root_func_7000", "false", false, s -> setRecordRootFunc(s)));
        }
        return recordRootFunc == 1;
    }

    public static boolean isAutoReleaseJsFunction() {
        if (autoReleaseJsFunction == -1) {
            autoReleaseJsFunction = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_auto_release_js_function_6990", "false", false, s -> setAutoReleaseJsFunction(s)));
        }
        return autoReleaseJsFunction == 1;
    }

    public static boolean isFlatTransform() {
        if (flatTransform == -1) {
            flatTransform = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_flat_transform_7000", "false", false, s -> setFlatTransform(s)));
        }
        return flatTransform == 1;
    }

    public static boolean isOptMeasureTextElement() {
        if (optMeasureTextElement == -1) {
            optMeasureTextElement = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_opt_measure_text_element_7100", "false", false, s -> setOptMeasureTextElement(s)));
        }
        return optMeasureTextElement == 1;
    }

    /**
     * An exact, case-sensitive match: "true" gives 1, while "TRUE", "1", "" or null give 0. It
     * never returns -1, so a switch parsed here is loaded only once.
     */
    private static int parseBoolFlag(String value) {
        return "true".equals(value) ? 1 : 0;
    }

    /**
     * The setters below are the update hooks handed to getConfigString. Each overwrites its cache
     * with a fresh parse, so the next getter call sees the new value without reading config again.
     */
    private static void setOptMeasureTextElement(String value) {
        optMeasureTextElement = parseBoolFlag(value);
    }

    private static void setFlatTransform(String value) {
        flatTransform = parseBoolFlag(value);
    }

    private static void setAutoReleaseJsFunction(String value) {
        autoReleaseJsFunction = parseBoolFlag(value);
    }

    private static void setRecordRootFunc(String value) {
        recordRootFunc = parseBoolFlag(value);
    }

    /**
     * Uses the int parse instead of parseBoolFlag, so updates agree with how getReadFileMode loads
     * the value.
     */
    private static void setReadFileMode(String value) {
        readFileMode = NumericParser.parseInt(value, 0);
    }

    private static void setSkipDisplayMetrics(String value) {
        skipDisplayMetrics = parseBoolFlag(value);
    }

    private static void setFixInitVmMultiple(String value) {
        fixInitVmMultiple = parseBoolFlag(value);
    }

    private static void setFixExpressionDestroy(String value) {
        fixExpressionDestroy = parseBoolFlag(value);
    }

    private static void setFixCustomPropertyLeak(String value) {
        fixCustomPropertyLeak = parseBoolFlag(value);
    }

    private static void setOptComputeTask(String value) {
        optComputeTask = parseBoolFlag(value);
    }

    private static void setUseNewAnimationListener(String value) {
        useNewAnimationListener = parseBoolFlag(value);
    }

    private static void setUseFinalizeWatch(String value) {
        useFinalizeWatch = parseBoolFlag(value);
    }

    private static void setReleaseAnimationValue(String value) {
        releaseAnimationValue = parseBoolFlag(value);
    }

    private static void setFixUndefinedLength(String value) {
        fixUndefinedLength = parseBoolFlag(value);
    }

    private static void setReportFunctionWithState(String value) {
        reportFunctionWithState = parseBoolFlag(value);
    }

    private static void setCheckFunctionWithState(String value) {
        checkFunctionWithState = parseBoolFlag(value);
    }

    private static void setUseNewOpFunction7100(String value) {
        useNewOpFunction7100 = parseBoolFlag(value);
    }

    private static void setUseNewOpFunction7000(String value) {
        useNewOpFunction7000 = parseBoolFlag(value);
    }

    private static void setCheckInitNative(String value) {
        checkInitNative = parseBoolFlag(value);
    }

    private static void setUseNewOpFunction6990(String value) {
        useNewOpFunction6990 = parseBoolFlag(value);
    }

    private static void setOpJniCallN(String value) {
        opJniCallN = parseBoolFlag(value);
    }

    private static void setPromiseQueue(String value) {
        promiseQueue = parseBoolFlag(value);
    }

    private static void setVmFunctionName(String value) {
        vmFunctionName = parseBoolFlag(value);
    }

    private static void setVmNativeDesc(String value) {
        vmNativeDesc = parseBoolFlag(value);
    }

    private static void setPromiseThreadCheck(String value) {
        promiseThreadCheck = parseBoolFlag(value);
    }

    public static boolean isReportPageUrl() {
        if (reportPageUrl == -1) {
            reportPageUrl = LegoUtils.getAbFlag("ab_lego_android_report_page_url_6900", false) ? 1 : 0;
        }
        return reportPageUrl == 1;
    }

    public static boolean isBlockM1Cache() {
        if (blockM1Cache == -1) {
            blockM1Cache = LegoUtils.getAbFlag("ab_lego_android_block_m1_cache_6900", false) ? 1 : 0;
        }
        return blockM1Cache == 1;
    }

    public static boolean isVmQsort() {
        if (vmQsort == -1) {
            vmQsort = LegoUtils.getAbFlag("lego_vm_qsort_6950", false) ? 1 : 0;
        }
        return vmQsort == 1;
    }

    public static boolean isPromiseThreadCheck() {
        if (promiseThreadCheck == -1) {
            promiseThreadCheck = parseBoolFlag(LegoUtils.getConfigString("lego_promise_thread_check_6990", "false", false, s -> setPromiseThreadCheck(s)));
        }
        return promiseThreadCheck == 1;
    }

    public static boolean isVmNativeDesc() {
        if (vmNativeDesc == -1) {
            vmNativeDesc = parseBoolFlag(LegoUtils.getConfigString("lego_vm_native_desc_7010", "false", false, s -> setVmNativeDesc(s)));
        }
        return vmNativeDesc == 1;
    }

    public static boolean isVmFunctionName() {
        if (vmFunctionName == -1) {
            vmFunctionName = parseBoolFlag(LegoUtils.getConfigString("lego_vm_function_name_6960", "false", false, s -> setVmFunctionName(s)));
        }
        return vmFunctionName == 1;
    }

    public static boolean isPromiseQueue() {
        if (promiseQueue == -1) {
            promiseQueue = parseBoolFlag(LegoUtils.getConfigString("lego_promise_queue_6960", "false", false, s -> setPromiseQueue(s)));
        }
        return promiseQueue == 1;
    }

    public static boolean isOpJniCallN() {
        if (opJniCallN == -1) {
            opJniCallN = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_op_jni_calln_6970", "false", false, s -> setOpJniCallN(s)));
        }
        return opJniCallN == 1;
    }

    public static boolean isVmLeak() {
        if (vmLeak == -1) {
            // The debug check happens only on the first call. The chosen key's result is then
            // cached, so enabling debug later does not switch to the debug key.
            if (LegoDependency.getHost().isDebugEnabled()) {
                vmLeak = LegoUtils.getAbFlag("lego_vm_leak_debug_6890", false) ? 1 : 0;
            } else {
                vmLeak = LegoUtils.getAbFlag("lego_vm_leak_6890", false) ? 1 : 0;
            }
        }
        return vmLeak == 1;
    }

    public static boolean isExternalFlagOn() {
        // Reads the public field directly, with no lazy load; both -1 and 0 mean off.
        return externalFlag == 1;
    }

    public static boolean isExternalOptionOn() {
        return externalOption == 1;
    }

    public static boolean hasPreStaticObjInit() {
        // TextUtils.isEmpty treats both null and "" as empty. Any other string, including the "-1"
        // default passed above, counts as present.
        return !TextUtils.isEmpty(preStaticObjInitSize);
    }

    public static boolean isOptJniCaller() {
        if (optJniCaller == -1) {
            // The host's debug state is passed as the fallback to getAbFlag, rather than a fixed
            // false.
            optJniCaller = LegoUtils.getAbFlag("ab_lego_android_opt_jni_caller_6850", LegoDependency.getHost().isDebugEnabled()) ? 1 : 0;
        }
        return optJniCaller == 1;
    }

    public static boolean isTrackDeserializeLength() {
        if (trackDeserializeLength == -1) {
            trackDeserializeLength = LegoUtils.getAbFlag("ab_lego_android_track_deserialize_length_6830", false) ? 1 : 0;
        }
        return trackDeserializeLength == 1;
    }

    public static boolean isUseNewOpFunction6990() {
        if (useNewOpFunction6990 == -1) {
            useNewOpFunction6990 = parseBoolFlag(LegoUtils.getConfigString("ab_lego_enable_use_new_op_function_6990", "false", false, s -> setUseNewOpFunction6990(s)));
        }
        return useNewOpFunction6990 == 1;
    }

    public static boolean isCheckInitNative() {
        if (checkInitNative == -1) {
            checkInitNative = parseBoolFlag(LegoUtils.getConfigString("ab_lego_enable_check_init_native_7100", "false", false, s -> setCheckInitNative(s)));
        }
        // The cache records only the config value. Host debug mode is checked on every call and
        // forces true regardless of that value.
        return checkInitNative == 1 || LegoDependency.getHost().isDebugEnabled();
    }

    public static boolean isUseNewOpFunction7000() {
        if (useNewOpFunction7000 == -1) {
            useNewOpFunction7000 = parseBoolFlag(LegoUtils.getConfigString("ab_lego_enable_use_new_op_function_7000", "false", false, s -> setUseNewOpFunction7000(s)));
        }
        return useNewOpFunction7000 == 1;
    }

    public static boolean isUseNewOpFunction7100() {
        // The 6990, 7000 and 7100 op-function switches are independent caches under separate keys;
        // enabling one does not enable the others.
        if (useNewOpFunction7100 == -1) {
            useNewOpFunction7100 = parseBoolFlag(LegoUtils.getConfigString("ab_lego_enable_use_new_op_function_7100", "false", false, s -> setUseNewOpFunction7100(s)));
        }
        return useNewOpFunction7100 == 1;
    }

    public static boolean isCheckFunctionWithState() {
        if (checkFunctionWithState == -1) {
            checkFunctionWithState = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_check_function_with_state_6930", "false", false, s -> setCheckFunctionWithState(s)));
        }
        return checkFunctionWithState == 1;
    }

    public static boolean isReportFunctionWithState() {
        if (reportFunctionWithState == -1) {
            // Checking and reporting function state are separate switches, so reporting can be on
            // while checking is off.
            reportFunctionWithState = parseBoolFlag(LegoUtils.getConfigString("ab_lego_android_report_function_with_state_6930", "false", false, s -> setReportFunctionWithState(s)));
        }
        return reportFunctionWithState == 1;
    }

    public static boolean isUseConstantVariable() {
        if (useConstantVariable == -1) {
            useConstantVariable = LegoUtils.getAbFlag("ab_lego_enable_use_constant_variable_6940", false) ? 1 : 0;
        }
        return useConstantVariable == 1;
    }

    /**
     * Each seFlag getter backs one native VM bit or call-path option. Like the other getAbFlag
     * switches, each falls back to false and is frozen after its first read, so a change takes
     * effect only in a fresh process.
     */
    public static boolean isSeFlagBit0Enabled() {
        if (seFlagBit0 == -1) {
            seFlagBit0 = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_0", false) ? 1 : 0;
        }
        return seFlagBit0 == 1;
    }

    public static boolean isSeFlagBit3Enabled() {
        if (seFlagBit3 == -1) {
            seFlagBit3 = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_3", false) ? 1 : 0;
        }
        return seFlagBit3 == 1;
    }

    public static boolean isSeFlagBit5Enabled() {
        if (seFlagBit5 == -1) {
            seFlagBit5 = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_5", false) ? 1 : 0;
        }
        return seFlagBit5 == 1;
    }

    public static boolean isSeFlagBit7Enabled() {
        if (seFlagBit7 == -1) {
            seFlagBit7 = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_7", false) ? 1 : 0;
        }
        return seFlagBit7 == 1;
    }

    /**
     * Has its own key and cache apart from bit 7; nothing here stops both from being on at once.
     */
    public static boolean isSeFlagBit7AltEnabled() {
        if (seFlagBit7Alt == -1) {
            seFlagBit7Alt = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_7_alt", false) ? 1 : 0;
        }
        return seFlagBit7Alt == 1;
    }

    public static boolean isSeFlagBit10Enabled() {
        if (seFlagBit10 == -1) {
            seFlagBit10 = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_10", false) ? 1 : 0;
        }
        return seFlagBit10 == 1;
    }

    public static boolean isSeFlagBit11Enabled() {
        if (seFlagBit11 == -1) {
            seFlagBit11 = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_11", false) ? 1 : 0;
        }
        return seFlagBit11 == 1;
    }

    public static boolean isSeFlagBit12Enabled() {
        if (seFlagBit12 == -1) {
            seFlagBit12 = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_12", false) ? 1 : 0;
        }
        return seFlagBit12 == 1;
    }

    public static boolean isSeFlagBit13Enabled() {
        if (seFlagBit13 == -1) {
            seFlagBit13 = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_13", false) ? 1 : 0;
        }
        return seFlagBit13 == 1;
    }

    public static boolean isSeFlagBit14Enabled() {
        if (seFlagBit14 == -1) {
            seFlagBit14 = LegoUtils.getAbFlag("ab_lego_android_se_flag_bit_14", false) ? 1 : 0;
        }
        return seFlagBit14 == 1;
    }

    public static boolean isCallNoFfiEnabled() {
        if (callNoFfi == -1) {
            callNoFfi = LegoUtils.getAbFlag("ab_lego_android_call_no_ffi", false) ? 1 : 0;
        }
        return callNoFfi == 1;
    }

    /**
     * Whether components may take their views from the component view pool (BaseComponent).
     */
    public static boolean isEnabledB() {
        if (componentViewPool == -1) {
            // Falls back to false, so components take no pooled views unless the A/B store turns
            // this on.
            componentViewPool = LegoUtils.getAbFlag("ab_lego_android_use_component_view_pool", false) ? 1 : 0;
        }
        return componentViewPool == 1;
    }

    /**
     * Whether pooled views are counted per node (markNodeRender/markNodeUpdate) instead of per page
     * (ViewPool).
     */
    public static boolean isEnabledC() {
        if (markNodeRender == -1) {
            markNodeRender = LegoUtils.getAbFlag("ab_lego_android_mark_node_render", false) ? 1 : 0;
        }
        return markNodeRender == 1;
    }
}
