/*
 * Holds static switches, each reported as on only when the enabled master flag and its own flag
 * are both true, and converts JSON array text into a list of strings. All own flags start false,
 * so each accessor returns false until its flag changes. parseStringList returns null for empty or
 * unparseable text and otherwise delegates to toStringList.
 */
package com.valdanor.pinduoduo.net_base.hera;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class OptNetUtils {

    private static final String TAG = "OptNetUtils";
    private static boolean enabled = true;
    private static boolean optimizeG = false;
    private static boolean optimizeH = false;
    private static boolean optimizeI = false;
    private static boolean optimizeJ = false;
    private static boolean optimizeK = false;
    private static boolean optimizeL = false;

    public static boolean isOptimizeLEnabled() {
        return enabled && optimizeL;
    }

    public static boolean isOptimizeHEnabled() {
        return enabled && optimizeH;
    }

    public static boolean isOptimizeGEnabled(){
        return enabled && optimizeG;
    }
    /**
     * Text that is not a JSON array, such as "abc", throws inside the try and gives null, the same
     * result as empty input.
     */
    public static List<String> parseStringList(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                return toStringList(new JSONArray(str));
            }
        } catch (Throwable e) {
            Logger.e(TAG, "convertJsonStr2ArrayList:error:%s", SafeCalls.getMessage(e));
        }
        return null;
    }


    /**
     * Entries whose string form is empty are dropped, so ["a","","b"] gives [a, b]; a null array
     * gives null rather than an empty list.
     */
    public static List<String> toStringList(JSONArray jsonArray) {
        if (jsonArray == null) {
            return null;
        }
        List<String> rs = new ArrayList<>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            String result = jsonArray.optString(i, null);

            if (!TextUtils.isEmpty(result)) {
                rs.add(result);
            }
        }
        return rs;
    }


}
