/*
 * Throttles crash, ANR, wrong and xlog uploads, keeping its state in the Papm shared preferences.
 * shouldUpload reads a type's interval and daily limit from config and asks canUploadFrequent,
 * which only reads state. recordUpload must be called after an upload to store its time, md5 and
 * daily count; otherwise later checks do not see that upload. Keys are built from typeName, so
 * each type has its own time, md5 and count entries.
 */
package com.valdanor.pinduoduo.apm.crash.report;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.utils.CommonUtil;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;

import org.json.JSONException;
import org.json.JSONObject;

public class CrashUploadLimiter {

    /**
     * Unknown codes map to an empty name, so all of them share keys such as last__time_562.
     */
    public static String typeName(int crashType) {
        if (crashType == 1) {
            return "crash";
        } else if (crashType == 2) {
            return "anr";
        } else if (crashType == 3) {
            return "wrong";
        } else if (crashType == 4) {
            return "xlog";
        } else {
            return "";
        }
    }

    public static boolean shouldUpload(int crashType, long happenTime, String md5) {
        final long frequentUploadTime = CrashPlugin.getInstance().getConfig().getFrequentUploadInterval(crashType);
        final int maxUploadCountOneDay = CrashPlugin.getInstance().getConfig().getMaxUploadCountOneDay(crashType);
        return canUploadFrequent(crashType, happenTime, frequentUploadTime, maxUploadCountOneDay, md5);
    }

    public static boolean canUploadFrequent(int crashType, long happenTime, long frequentUploadTime, int maxUploadCountOneDay, String md5) {
        String prefixType = typeName(crashType);

        SharedPreferences editor = PapmContext.getInstance().getSharedPrefs();
        long lastHappenTime = editor.getLong("last_" + prefixType + "_time_562", 0);
        String lastMd5 = NullSafeOps.safeGetSharedString(editor, "last_" + prefixType + "_md5_570", "");
        // Example: with an interval of 60000 and a last time of 100000, a crash at 130000 is
        // refused because 30000 < 60000. With the same md5, the required wait becomes 1,200,000.
        long reallyIntervalTime = frequentUploadTime;
        // the same md5 as last time has to wait twenty times longer
        if (NullSafeOps.safeStringEquals(lastMd5, md5)) {
            reallyIntervalTime *= 20;
        }
        if (happenTime - lastHappenTime < reallyIntervalTime) {
            Log2.debug("Papm.Crash.Extra.Utils", "canUploadFrequent upload too frequent.");
            return false;
        }

        String previousCount = NullSafeOps.safeGetSharedString(editor, "previous_" + prefixType + "_count_570", "");
        Log2.debug("Papm.Crash.Extra.Utils", crashType + " : happenTime: " + happenTime + " lastHappenTime: " + lastHappenTime + " md5: " + md5 + " lastMd5: " + lastMd5 + " previousCount: " + previousCount);
        // The upload is allowed when there is no stored count, no entry for today, or JSON that
        // does not parse. It is refused only when today's stored count has reached
        // maxUploadCountOneDay.
        if (TextUtils.isEmpty(previousCount)) {
            return true;
        }

        try {
            // upload counts are kept per day
            final JSONObject previousCountObj = new JSONObject(previousCount);
            String currentDate = CommonUtil.getCurrentDate();
            if (!previousCountObj.has(currentDate)) {
                return true;
            }
            return previousCountObj.getInt(currentDate) < maxUploadCountOneDay;
        } catch (JSONException e) {
            Log2.error("Papm.Crash.Extra.Utils", "", e);
        }
        return true;
    }

    /**
     * Stores the time and md5 that canUploadFrequent compares against, and increments today's
     * count; for example, {"<today>":2} becomes {"<today>":3}.
     */
    public static void recordUpload(int crashType, long happenTime, String md5) {
        String prefixType = typeName(crashType);

        try {
            final SharedPreferences preferences = PapmContext.getInstance().getSharedPrefs();
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("last_" + prefixType + "_time_562", happenTime);
            editor.putString("last_" + prefixType + "_md5_570", md5);
            String key = "previous_" + prefixType + "_count_570";
            String previousCount = preferences.getString(key, "");
            JSONObject previousCountObj = null;
            if (!TextUtils.isEmpty(previousCount)) {
                try {
                    previousCountObj = new JSONObject(previousCount);
                } catch (Throwable e) {
                    Log2.error("Papm.Crash.Extra.Utils", "", e);
                }
            }
            String currentDate = CommonUtil.getCurrentDate();
            // If today has no entry or the stored JSON did not parse, the object is replaced by
            // one holding only today with count 1, so earlier days are dropped.
            if (previousCountObj != null && previousCountObj.has(currentDate)) {
                previousCountObj.put(currentDate, previousCountObj.getInt(currentDate) + 1);
            } else {
                previousCountObj = new JSONObject();
                previousCountObj.put(currentDate, 1);
            }
            // commit writes all three values synchronously. If anything above throws, commit is
            // never reached and nothing is saved.
            editor.putString(key, previousCountObj.toString()).commit();
        } catch (Exception e) {
            Log2.error("Papm.Crash.Extra.Utils", "", e);
        }
    }


    /**
     * Checks the groups in array order and returns the first whose name occurs anywhere in
     * processName, so a name containing both ant and titan gives ant. No match gives main.
     * processName must not be null.
     */
    public static String processGroup(String processName) {
        final String[] groups = {"ant", "titan", "support", "damon", "dexopt", "lifecycle"};
        for (String g : groups) {
            if (processName.contains(g)) {
                return g;
            }
        }
        return "main";
    }
}
