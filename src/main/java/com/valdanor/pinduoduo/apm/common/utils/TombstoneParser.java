/*
 * Turns a protobuf MemoryReport read from a stream into tombstone-style text. The text has a
 * signal line with the pid and process name, the reason as abortMessage, one cause line per error
 * detail, and numbered backtrace frames from an AppReport looked up in the report's native-info
 * map. A report with pid 0 falls back to readStreamAsBase64. Any throwable is logged and yields
 * null, so callers may get text, Base64 or null.
 */
package com.valdanor.pinduoduo.apm.common.utils;

import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.common.Log2;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.List;

public class TombstoneParser {

    public static String parseTombstone(InputStream inputStream) {
        try {
            ApmProtos.MemoryReport apmTombstone = ApmProtos.MemoryReport.parseFrom(inputStream);
            ApmProtos.ProcessInfo info = apmTombstone.getProcessInfo();
            // A pid of 0 is the protobuf default for an unset int field, so it is treated as no
            // usable process info.
            if (info == null || info.getPid() == 0) {
                // 无法解析出有效内容时，返回流中剩余数据的 Base64
                return readStreamAsBase64(inputStream);
            }
            StringBuilder builder = new StringBuilder();
            builder.append("signal ")
                    .append(info.getPid()).append(" (").append(info.getName()).append(")")
                    .append("\n");

            builder.append("abortMessage:").append(apmTombstone.getReason()).append("\n");

            List<ApmProtos.ErrorDetail> errorDetails = apmTombstone.getErrorDetailList();
            if (errorDetails != null) {
                for (ApmProtos.ErrorDetail errorDetail : errorDetails) {
                    builder.append("cause:").append(errorDetail.getMessage()).append("\n");
                }
            }

            // The native-info map is keyed by getPageCount(); when the lookup yields null the text
            // ends after the cause lines, with no backtraceFrames header.
            ApmProtos.AppReport appReport = (ApmProtos.AppReport) NullSafeOps.safeMapGet(apmTombstone.getNativeInfo(), apmTombstone.getPageCount());
            if (appReport != null) {
                builder.append("backtraceFrames:").append("\n");
                List<ApmProtos.MemorySample> memory_sampleList = appReport.getMemorySampleList();
                if (memory_sampleList != null) {
                    for (int i = 0; i < memory_sampleList.size(); i++) {
                        ApmProtos.MemorySample memory_sample = memory_sampleList.get(i);
                        // Tag name and thread id are joined with no separator, e.g. frame 0 with
                        // address 1234, thread main, tag T and id 5 prints "#0 pc 1234 main (T5)".
                        builder.append("#").append(i)
                                .append(" pc ").append(memory_sample.getAddress()).append(" ")
                                .append(memory_sample.getThreadName()).append(" (")
                                .append(memory_sample.getTagName()).append(memory_sample.getThreadId())
                                .append(")").append("\n");
                    }
                }

            }
            return builder.toString();
        } catch (Throwable e) {
            // Parse errors and IOExceptions from the Base64 fallback both end here and make the
            // method return null.
            Log2.debug("Papm.ApplicationExitInfo", "parse tombstone throw " + e);
        }
        return null;
    }

    /**
     * Reads the stream in 4096-byte chunks until read returns -1, then Base64-encodes all
     * collected bytes.
     */
    private static String readStreamAsBase64(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int bytesRead = 0;
        while ((bytesRead = inputStream.read(buffer)) != -1) {
            byteArrayOutputStream.write(buffer, 0, bytesRead);
        }
        byte[] byteArray = byteArrayOutputStream.toByteArray();
        // java.util.Base64 exists only from API 26, so older devices get null even after the
        // stream has been drained.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getEncoder().encodeToString(byteArray);
        } else {
            return null;
        }
    }
}
