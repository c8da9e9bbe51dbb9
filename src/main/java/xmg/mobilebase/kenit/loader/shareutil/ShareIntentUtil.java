package xmg.mobilebase.kenit.loader.shareutil;

import android.content.Intent;

import xmg.mobilebase.kenit.loader.KenitLoader;

/**
 * Reads the values the loader put in its result intent.
 */
public class ShareIntentUtil {

    public static final String INTENT_PATCH_CPU_COST_TIME = "intent_patch_cpu_cost_time";

    public static int getIntExtra(Intent intent, String name, int defaultValue) {
        if (intent == null) {
            return defaultValue;
        }
        try {
            return intent.getIntExtra(name, defaultValue);
        } catch (Exception e) {
            ShareKenitLog.e("Kenit.IntentUtil", "getIntExtra exception: %s", e.getMessage());
            return defaultValue;
        }
    }

    public static long getLongExtra(Intent intent, String name, long defaultValue) {
        if (intent == null) {
            return defaultValue;
        }
        try {
            return intent.getLongExtra(name, defaultValue);
        } catch (Exception e) {
            ShareKenitLog.e("Kenit.IntentUtil", "getLongExtra exception: %s", e.getMessage());
            return defaultValue;
        }
    }

    public static int getIntentReturnCode(Intent intent) {
        return getIntExtra(intent, KenitLoader.INTENT_RETURN_CODE, KenitLoader.LOAD_DISABLED);
    }

    public static long getIntentPatchCostTime(Intent intent) {
        return getLongExtra(intent, KenitLoader.INTENT_PATCH_COST_TIME, 0L);
    }

    public static long getIntentPatchCpuCostTime(Intent intent) {
        return getLongExtra(intent, INTENT_PATCH_CPU_COST_TIME, 0L);
    }
}
