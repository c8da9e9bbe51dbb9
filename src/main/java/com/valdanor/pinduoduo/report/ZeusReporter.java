/*
 * Builds compressed report payloads from a process-wide singleton that holds shared header and
 * parameter maps. buildReportData parses each incoming buffer as an Item protobuf and gathers the
 * parsed items into one PageSettings, using the headers as labels and the non-null params, plus an
 * optional reportStrategy, as extras. It then serializes and gzips the result. An optional Logger2
 * receives all log output and failure codes, and it is handed the live header and param maps just
 * before they are copied.
 */
package com.valdanor.pinduoduo.report;

import android.text.TextUtils;
import android.util.Log;

import com.google.protobuf.InvalidProtocolBufferException;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basiccomponent.proto.ItemProto.Item;
import com.valdanor.pinduoduo.basiccomponent.proto.PageSettingsProto.PageSettings;
import com.valdanor.pinduoduo.basiccomponent.proto.PageSettingsProto.PageSettings.PageSettingsBuilder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

public class ZeusReporter {

    /**
     * Because buildReportData passes the live maps to setHeaders and setParams before copying
     * them, any entries an implementation adds there are included in that same report.
     */
    public interface Logger2 {
        void setHeaders(ConcurrentHashMap<String, String> headers);

        void setParams(ConcurrentHashMap<String, String> params);

        void debug(String tag, String format, Object... args);

        void info(String tag, String format, Object... args);

        void error(String tag, String format, Object... args);

        void reportFailure(long code, String reason);
    }

    private Logger2 logger;
    /**
     * Copied into the labels of every report that is built.
     */
    private final ConcurrentHashMap<String, String> headers = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> attributes = new ConcurrentHashMap<>();
    /**
     * Copied into the extras of each report after entries with a null key or value are dropped.
     */
    private final ConcurrentHashMap<String, String> params = new ConcurrentHashMap();
    private final Map<Object, Object> extraData = new ConcurrentHashMap<>();

    private static ZeusReporter instance;

    private static class SingletonHolder {
        static final ZeusReporter INSTANCE = new ZeusReporter();
    }

    private ZeusReporter() {

    }

    /**
     * The holder class is initialized by the JVM on first access, so INSTANCE is created lazily
     * and exactly once; the instance field only caches it, and concurrent callers can only write
     * the same reference.
     */
    public static ZeusReporter getInstance() {
        if (instance == null) {
            instance = SingletonHolder.INSTANCE;
        }
        return instance;
    }

    /**
     * Returns null for null input or on an IOException. finish() must run before toByteArray so
     * that the gzip trailer is in the output; closing the stream in finally then releases the
     * deflater.
     */
    private byte[] gzip(byte[] content) {
        if (content == null) {
            return null;
        }

        ByteArrayOutputStream out = null;
        GZIPOutputStream gzip = null;
        byte[] result = null;

        try {
            out = new ByteArrayOutputStream();
            gzip = new GZIPOutputStream(out);
            gzip.write(content);
            gzip.finish();

            result = out.toByteArray();
        } catch (IOException e) {
            logError("PddReport.ZeusReport", "zip occur exception, stackInfo: %s", Log.getStackTraceString(e));
        } finally {
            if (gzip != null) {
                try {
                    gzip.close();
                } catch (IOException e) {
                    logError("PddReport.ZeusReport", "zip occur exception, stackInfo: %s", Log.getStackTraceString(e));
                }
            }
        }

        return result;
    }

    /**
     * Returns a new HashMap without entries whose key or value is null, logging each skipped pair;
     * the input map is not modified.
     */
    private <K, V> Map<K, V> removeNullValues(Map<K, V> map) {
        Map<K, V> result = new HashMap<>();
        for (Map.Entry<K, V> entry : map.entrySet()) {
            if (entry.getKey() == null || entry.getValue() == null) {
                logDebug("PddReport.ZeusReport", "removeNullValuePair, (" + entry.getKey() + "," + entry.getValue() + ")");
                continue;
            }
            NullSafeOps.safeMapPut(result, entry.getKey(), entry.getValue());
        }

        return result;
    }

    /**
     * This and the helpers below do nothing when no logger is set, so building reports does not
     * depend on one.
     */
    private void logDebug(String tag, String format, Object... args) {
        if (logger != null) {
            logger.debug(tag, format, args);
        }
    }

    private void logInfo(String tag, String format, Object... args) {
        if (logger != null) {
            logger.info(tag, format, args);
        }
    }

    private void logError(String tag, String format, Object... args) {
        if (logger != null) {
            logger.error(tag, format, args);
        }
    }

    private void reportFailure(long code, String reason) {
        if (logger != null) {
            logger.reportFailure(code, reason);
        }
    }

    /**
     * Returns null when there are no buffers, when no buffer parses, or on any throwable. Failure
     * code 1000 is reported for each unparsable buffer, which is skipped while the rest are kept;
     * 1001 is reported when nothing parsed, and 1002 for an unexpected throwable.
     */
    public byte[] buildReportData(String url, ByteBuffer[] byteBuffers, long requestId, String reportStrategy) {
        if (byteBuffers == null || byteBuffers.length == 0) {
            logError("PddReport.ZeusReport", "makeReportData url:%s, byteBuffers empty", url);
            return null;
        }

        try {
            PageSettingsBuilder arrayBuilder = PageSettings.newBuilder();
            if (logger != null) {
                logger.setHeaders(headers);
            }
            arrayBuilder.putAllLabels(headers);

            if (logger != null) {
                logger.setParams(params);
            }
            arrayBuilder.putAllExtras(removeNullValues(params));

            if (reportStrategy != null) {
                arrayBuilder.putExtras("reportStrategy", reportStrategy);
            }

            List<String> groupIds = new ArrayList<>();
            for (ByteBuffer buffer : byteBuffers) {
                // array() returns the whole backing array regardless of position and limit, so
                // each buffer has to hold exactly one serialized Item starting at offset 0.
                final byte[] bytes = buffer.array();
                try {
                    Item item = Item.parseFrom(bytes);
                    // For example, an item named "click" without a logId tag gives "click##empty";
                    // these ids are only used in the info log below.
                    String groupId = item.getName() + "##" + item.getTagOrDefault("logId", "empty");
                    groupIds.add(groupId);

                    arrayBuilder.addItems(item);
                } catch (InvalidProtocolBufferException e) {
                    logError("PddReport.ZeusReport", "makeReportData url:%s, buffer:%s", url, Arrays.toString(bytes));
                    reportFailure(1000, "throwable_item_data");
                }
            }

            logInfo("PddReport.ZeusReport", "makeReportData, url:%s, requestId:%d, reportStrategy:%s, byteBuffers.len:%d, groupIds:%s", url, requestId, reportStrategy, byteBuffers.length, groupIds);

            // Reached when every buffer failed to parse, which leaves nothing to send.
            if (arrayBuilder.getItemsCount() == 0) {
                logError("PddReport.ZeusReport", "makeReportData url:%s, arrayBuilder.getDataCount() == 0", url);
                reportFailure(1001, "throwable_item_data");
                return null;
            }

            byte[] retByteBuf = arrayBuilder.build().toByteArray();
            byte[] retZipBuf = gzip(retByteBuf);
            logDebug("PddReport.ZeusReport", "makeReportData url:%s, retByteBuf.len:%d, zip.len:%d", url, retByteBuf == null ? 0 : retByteBuf.length, retZipBuf == null ? 0 : retZipBuf.length);
            return retZipBuf;
        } catch (Throwable throwable) {
            logError("PddReport.ZeusReport", "makeReportData occur throwable:, stackInfo: %s", Log.getStackTraceString(throwable));
            reportFailure(1002, "throwable_item_data");
        }

        return null;
    }

    /**
     * This is a pure suffix test, so a URL with a query string or a trailing slash after
     * "/api/cmt/zeus" returns false.
     */
    public boolean isZeusUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.endsWith("/api/cmt/zeus");
    }

    /**
     * This is likewise a suffix test, so "…/ac.gif?x=1" returns false.
     */
    public boolean isGifUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.endsWith("/ac.gif");
    }
}
