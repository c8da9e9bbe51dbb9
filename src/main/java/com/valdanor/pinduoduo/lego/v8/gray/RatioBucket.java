/*
 * Maps a user id to one of count buckets by hashing an MD5 digest of a salt followed by the id,
 * and tests whether a bucket lies in an inclusive range. A bucket of -1 marks a null id or a
 * failed computation.
 */
package com.valdanor.pinduoduo.lego.v8.gray;

import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.commonutil.MD5Utils;

public class RatioBucket {
    public static int bucketOf(int count,
                               Long uid,
                               String key,
                               boolean ignoreCase) {
        if (uid == null) {
            return -1;
        }
        try {
            // String concatenation turns a null key into the text "null" ahead of the id.
            String idStr = MD5Utils.digest(key + uid);
            int hashCode = ignoreCase ? idStr.toUpperCase().hashCode() : idStr.hashCode();
            // Java's % keeps the sign of hashCode, so a negative remainder is shifted up: hashCode
            // -7 with count 100 gives -7, then 93. Any exception, such as division by a count of
            // 0, falls through to -1.
            int bucket = hashCode % count;
            if (bucket < 0) {
                bucket += count;
            }
            return bucket;
        } catch (Exception e) {
        }
        return -1;
    }

    public static boolean isInRatio(Long uid, int bucket, int start, int end) {
        if (bucket == -1) {
            return false;
        }
        if (uid == null) {
            return false;
        }
        // Id 0 is not tested against its bucket. It matches only when start is 0 and end is 100.
        if (UnboxGuard.unboxLong(uid) == 0) {
            return start == 0 && end == 100;
        } else {
            return start <= bucket && bucket <= end;
        }
    }
}
