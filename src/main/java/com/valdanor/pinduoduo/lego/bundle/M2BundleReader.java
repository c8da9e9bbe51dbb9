/*
 * Turns a text bundle into an M2BundleModel. After checking for the "m2" prefix, parse reads a hex
 * config length and splits the config into key/start/end triplets. It then copies each slice of
 * the field data into the model through setByKey. parse returns null when the prefix or the
 * minimum length of 10 is missing, when the length is not positive, or when a field range runs
 * past the data.
 */
package com.valdanor.pinduoduo.lego.bundle;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.value.FrameHelper;

public class M2BundleReader {
    // Layout: "m2" prefix, 8 hex digits of config length, the config
    // (space separated key/start/end triplets), then the field data.
    public static M2BundleModel parse(String content) {
        long readStart = System.currentTimeMillis();
        M2BundleModel bm = null;
        if(hasM2Prefix(content) && NullSafeOps.safeStringLength(content)>=10) {
            int configLength = 0;
            try{
                // Characters 2 to 10 hold the config length in hex; for example "0000001a" gives
                // 26, so the config spans characters 10 to 36.
                configLength = Integer.valueOf(SafeOperations.safeSubstringRange(content, 2, 10),16);
            } catch (Exception e) {
                LegoLog.error("LegoM2BundleReader", "configLength is invalid");
            }
            // A failed parse leaves configLength at 0, so bad lengths and zero lengths both return
            // null here.
            if(configLength<=0) return bm;
            String config = SafeOperations.safeSubstringRange(content, 10,10 + configLength);
            int fieldHeadPos = 10+configLength;
            // Field start and end offsets in the config count from this remainder, not from the
            // start of content.
            String fields = SafeOperations.safeSubstring(content, fieldHeadPos);
            int configValueRangeStart = 0;
            String[] pairs = NullSafeOps.safeStringSplit(config, " ");
            bm = new M2BundleModel();
            // Each pass uses three tokens. With 7 tokens, two triplets are read and the last token
            // is ignored.
            while (configValueRangeStart + 2 < pairs.length) {
                int j = configValueRangeStart+1;
                int m = configValueRangeStart+2;
                int fieldName = FrameHelper.parseInt(NullSafeOps.safeStringToCharArray(pairs[configValueRangeStart]));
                int fieldStart = FrameHelper.parseInt(NullSafeOps.safeStringToCharArray(pairs[j]));
                int fieldEnd = FrameHelper.parseInt(NullSafeOps.safeStringToCharArray(pairs[m]));

                // Only the end offset is checked against the field data. A single triplet that
                // runs past it discards the whole model, even fields already set.
                if(fieldEnd > NullSafeOps.safeStringLength(fields)) {
                    PLog.w("LegoM2BundleReader", "bundle is not valid");
                    return null;
                }
                String fieldValue = SafeOperations.safeSubstringRange(fields, fieldStart, fieldEnd);
                bm.setByKey(fieldName, fieldValue);
                configValueRangeStart += 3;
            }

            PLog.i("LegoM2BundleReader","M2BundleModel read cost " + (System.currentTimeMillis() - readStart));
        }

        return bm;
    }

    public static boolean hasM2Prefix(String data) {
        if(TextUtils.isEmpty(data) || NullSafeOps.safeStringLength(data)<2) {
            return false;
        }

        // The match is case-sensitive, so content starting with "M2" is rejected.
        return NullSafeOps.safeStringEquals("m2", SafeOperations.safeSubstringRange(data, 0, 2));
    }

}
