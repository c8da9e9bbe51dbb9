/*
 * Splits a resource string into consecutive segments, each preceded by an 8-character hexadecimal
 * header giving the segment's length, and exposes this through a lazily created singleton. The
 * split reads a header, parses it, takes that many characters, and repeats until fewer than nine
 * characters remain.
 */
package com.valdanor.pinduoduo.lego.bundle;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.log.LegoLog;

import java.util.ArrayList;
import java.util.List;

public class LegoSegmentReader {

    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    private static volatile LegoSegmentReader instance = null;

    private LegoSegmentReader() {
    }

    public static LegoSegmentReader getInstance() {
        if (instance == null) {
            synchronized (LegoSegmentReader.class) {
                if (instance == null) {
                    instance = new LegoSegmentReader();
                }
            }
        }
        return instance;
    }

    /**
     * 8位分段分隔,利用16进制的数值计算分割字段 格式为【00000010】+【js内容】+【00000100】+【tpl内容】
     */
    public List<String> split(String resource) {
        List<String> result = new ArrayList<>();
        if (TextUtils.isEmpty(resource) || NullSafeOps.safeStringLength(resource) < 8) {
            LegoLog.warn("LegoJsAndTemplateReader", "resource is empty");
            return result;
        }
        int resourceLength = NullSafeOps.safeStringLength(resource);
        int segment = 0;
        // Needs more than 8 characters left, so a bare trailing header adds nothing; e.g.
        // "00000003abc" (length 11) yields one segment "abc" and ends with segment at 11.
        while (segment + 8 < resourceLength) {
            String contentLengthHex = SafeOperations.safeSubstringRange(resource, segment, segment + 8);
            segment += 8;
            int contentLength = 0;
            try {
                contentLength = UnboxGuard.unboxInteger(Integer.valueOf(contentLengthHex, 16));
            } catch (NumberFormatException e) {
                // A non-hex header yields length 0, so an empty string is added.
                contentLength = 0; // fallback
            }
            if (contentLength < 0) {
                LegoLog.warn("LegoJsAndTemplateReader", "content length is invalid");
                return result;
            }
            // A declared length past the end takes the remaining text and ends the loop.
            if (segment + contentLength > resourceLength) {
                result.add(SafeOperations.safeSubstringRange(resource, segment, resourceLength));
                segment = resourceLength;
            } else {
                result.add(SafeOperations.safeSubstringRange(resource, segment, segment + contentLength));
                segment += contentLength;
            }
        }
        return result;
    }

}
