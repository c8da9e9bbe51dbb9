/*
 * Converts resume-upload session state to and from a flat string. infoToString writes the
 * UploadSessionInfo fields as {key=value,...} with a trailing comma. stringToInfo reverses it by
 * stripping the braces, splitting on commas and then on equals signs, and dispatching on the key.
 * The part-number set sits inside as one dash-joined value, which partSetToString and
 * stringToPartSet produce and read back.
 */
package com.valdanor.pinduoduo.common.upload.media;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.common.upload.entity.UploadSessionInfo;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 断点续传参数解析器
 */
public class BreakPointInfoParseUtil {

    private static final String TAG = "Galerie.Upload.BreakPointInfoParseUtil";

    public static final String PART_SET = "part_set";
    private static final String IS_PARALLEL = "is_parallel";
    private static final String PART_NUM = "part_num";
    private static final String SIGN_ID = "sign_id";
    private static final String UPLOAD_HOST = "upload_host";
    private static final String FILE_SIZE = "file_size";
    private static final String LAST_MODIFIED = "last_modified";
    private static final String SIGN_TIME = "sign_time";
    /**
     * Entry separator of the info string; PART_LINK_RANGE separates numbers inside the part set,
     * so the two must differ for the nested set to survive parsing.
     */
    private static final String LINK_RANGE = ",";
    private static final String PART_LINK_RANGE = "-";

    /**
     * 解析partNum集合
     */
    public static String partSetToString(Set<Integer> partNumSet) {
        // Null or empty gives an empty string; otherwise every number is followed by a dash, so
        // {1, 3} becomes "1-3-", in the set's iteration order.
        if (partNumSet == null || partNumSet.size() == 0) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (Integer i : partNumSet) {
            result.append(i).append(PART_LINK_RANGE);
        }
        return result.toString();
    }

    /**
     * Splits on the dash and parses each piece with parseIntSafely into a CopyOnWriteArraySet, so
     * repeated numbers collapse to one entry; a null or empty string gives an empty set.
     */
    public static Set<Integer> stringToPartSet(String infoStr) {
        Set<Integer> result = new CopyOnWriteArraySet<>();
        if (TextUtils.isEmpty(infoStr)) {
            return result;
        }
        String[] strs = NullSafeOps.safeStringSplit(infoStr, PART_LINK_RANGE);
        for (String str : strs) {
            result.add(SafeCalls.parseIntSafely(str));
        }
        return result;
    }

    /**
     * 将info对象转字符串
     */
    public static String infoToString(UploadSessionInfo info) {
        // A null info becomes "{}", which stringToInfo treats as too short and turns into null.
        if (null == info) {
            return "{}";
        }
        StringBuilder builder = new StringBuilder();
        // Every key is written, with an empty value for a missing sign id or upload host, and a
        // comma ends each entry including the last, e.g.
        // {is_parallel=true,part_num=2,part_set=0-1-,...,sign_time=0,}.
        builder.append('{');
        builder.append(IS_PARALLEL).append('=').append(info.isParallel()).append(',');
        builder.append(PART_NUM).append('=').append(info.getPartNum()).append(',');
        builder.append(PART_SET).append('=').append(partSetToString(info.getPartSet())).append(',');
        builder.append(SIGN_ID).append('=').append(TextUtils.isEmpty(info.getSignId()) ? "" : info.getSignId()).append(',');
        builder.append(UPLOAD_HOST).append('=').append(TextUtils.isEmpty(info.getUploadHost()) ? "" : info.getUploadHost()).append(',');
        builder.append(FILE_SIZE).append('=').append(info.getFileSize()).append(',');
        builder.append(LAST_MODIFIED).append('=').append(info.getLastModified()).append(',');
        builder.append(SIGN_TIME).append('=').append(info.getSignTime()).append(',');
        builder.append('}');
        String result = builder.toString();
        Logger.i(TAG, "parse info2str end: " + result);
        return result;
    }

    /**
     * 将info字符串转对象
     */
    public static UploadSessionInfo stringToInfo(String infoStr) {
        int len = NullSafeOps.safeStringLength(infoStr);
        // Anything shorter than five characters, including null and "{}", yields null rather than
        // an empty info.
        if (len < 5) {
            return null;
        }
        UploadSessionInfo info = new UploadSessionInfo();
        // Drops the first and last character, taken to be the braces, before splitting the entries
        // on commas.
        String[] kvs = NullSafeOps.safeStringSplit(SafeOperations.safeSubstringRange(infoStr, 1, len - 1), LINK_RANGE);
        String pat = "=";
        for (String kv : kvs) {
            String[] kv2 = NullSafeOps.safeStringSplit(kv, pat);
            // Only entries that split into exactly two pieces are applied, and unknown keys fall
            // through the switch, so any field not set here keeps the default of a new
            // UploadSessionInfo.
            if (kv2.length == 2) {
                String val = kv2[1];
                switch (kv2[0]) {
                    case IS_PARALLEL:
                        info.setParallel(SafeCalls.parseBooleanSafely(val));
                        break;
                    case PART_NUM:
                        info.setPartNum(SafeCalls.parseIntSafely(val));
                        break;
                    case PART_SET:
                        info.setPartSet(stringToPartSet(val));
                        break;
                    case SIGN_ID:
                        info.setSignId(val);
                        break;
                    case UPLOAD_HOST:
                        info.setUploadHost(val);
                        break;
                    case FILE_SIZE:
                        info.setFileSize(SafeCalls.parseLongSafely(val));
                        break;
                    case LAST_MODIFIED:
                        info.setLastModified(SafeCalls.parseLongSafely(val));
                        break;
                    case SIGN_TIME:
                        info.setSignTime(SafeCalls.parseLongSafely(val));
                        break;
                }
            }
        }
        Logger.i(TAG, "parse str2info end: " + info.toString());
        return info;
    }
}
