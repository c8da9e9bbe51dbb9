/*
 * Static helpers that send image-loading metrics to the PMM tracker as custom, error and resource
 * reports, plus a sampling gate that callers can check first. Custom and error reports are dropped
 * when the resource id is not positive. reportStaticResources turns a load's per-request network
 * timings into resource reports, and uses normalizeProtocol and getIpType to shape the protocol
 * and IP fields.
 */
package com.valdanor.pinduoduo.glide.monitor;

import android.text.TextUtils;

import com.bumptech.glide.load.callback.StringCallback;
import com.valdanor.basiccomponent.cdn.config.StrategyManager;
import com.valdanor.basiccomponent.cdn.util.SamplingUtil;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.ITracker;
import com.valdanor.core.track.api.ip.IpVersion;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.core.track.api.report.model.ErrorReport;
import com.valdanor.core.track.api.report.model.ResourceReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.glide.config.ImageFlowControl;
import com.valdanor.pinduoduo.net_base.hera.util.IpUtils;

import java.util.List;
import java.util.Map;

public class ImageReportUtil {
    public static boolean isCdnAllowed(int resourceId, boolean isTenThousand) {
        // While image flow control is active this returns false for every resource id, whatever the
        // sample rate.
        if (ImageFlowControl.getInstance().isFlowControlled()) {
            return false;
        }
        // isTenThousand selects the per-ten-thousand sample check for the id instead of the
        // default isInSample check.
        return isTenThousand ? SamplingUtil.isInTenThousandSample(resourceId) : SamplingUtil.isInSample(resourceId);
    }

    /**
     * Each null map is left off the builder rather than set, so a report can carry any mix of
     * tags, extras and long fields.
     */
    public static void reportPmmParams(int resourceId, Map<String, String> tags, Map<String, String> extra, Map<String, Long> longsMap) {
        if (isValidCode(resourceId)) {
            CustomReport.CustomReportBuilder builder = new CustomReport.CustomReportBuilder().setReportId(resourceId);
            if (tags != null) {
                builder.setTags(tags);
            }
            if (extra != null) {
                builder.setExtras(extra);
            }
            if (longsMap != null) {
                builder.setLongFields(longsMap);
            }

            ITracker.PMMReport().reportCustom(builder.build());
        }
    }

    public static void reportPmmSimple(int resourceId, int code, Map<String, String> tags) {
        // A null errorString means no page sn is set on the error report.
        reportPmmWithString(resourceId, code, tags, null);
    }

    public static void reportPmmWithString(int resourceId, int code, Map<String, String> tags, String errorString) {
        if (isValidCode(resourceId)) {
            ErrorReport.ErrorReportBuilder builder = new ErrorReport
                    .ErrorReportBuilder()
                    .withModule(resourceId)
                    .withErrorCode(code)
                    .setTags(tags);

            // The string is parsed as a number and sent as the page sn, so "123" becomes 123.
            if (errorString != null) {
                builder.withPageSn(NumberUtils2.parseInt(errorString));
            }

            ITracker.PMMReport().reportError(builder.build());
        }
    }

    /**
     * Sends one resource report per entry of loadLog.staticReportParams, pairing entry i with the i-th
     * comma-separated code in loadLog.cdnMonitorCodes.
     */
    public static void reportStaticResources(StringCallback loadLog) {
        // Any throwable, such as a NumberFormatException from a code, is logged and ends the loop;
        // entries reported before it stay reported.
        try {
            List<StringCallback.StaticReportParams> paramsList = loadLog.staticReportParams;
            String cdnMonitorCodes = loadLog.cdnMonitorCodes;
            //part 0. argument check, return if error occurred
            if (paramsList == null || TextUtils.isEmpty(cdnMonitorCodes)) {
                return;
            }

            // For example, "200,404" with two params pairs the first entry with 200 and the second
            // with 404. String.split drops trailing empty strings, so "200,," yields one code and
            // a count mismatch.
            String[] cdnReportCodeList = cdnMonitorCodes.split(",");
            // When the counts differ nothing at all is reported, because pairing entries with
            // codes by index would not line up.
            if (cdnReportCodeList.length != paramsList.size()) {
                Logger.i("Image.ReportUtil", "cdnMonitorCodes:%s, staticReportParamsList:%s, return", cdnMonitorCodes, paramsList);
                return;
            }
            //part 1. start pmm report logic
            for (int i = 0; i < paramsList.size(); i++) {
                StringCallback.StaticReportParams params = paramsList.get(i);
                int code = Integer.parseInt(cdnReportCodeList[i]);
                // When loadLog.reportSuccessOnly is set, only entries whose code is 200 are reported.
                if (loadLog.reportSuccessOnly && code != 200) {
                    continue;
                }

                // Null entries are skipped, and StrategyManager decides for each code whether a
                // resource report is sent.
                if (null != params && StrategyManager.shouldReportCmtCode(code)) {
                    ITracker.PMMReport().reportResource(new ResourceReport.ResourceReportBuilder()
                            .setResourceId(params.resourceId)
                            //http code
                            .withCode(code)
                            .withResponseSize(params.responseSize)
                            .withDnsTime(params.dnsTime)
                            .withConnTime(params.connTime)
                            .withLatencyTime(params.latencyTime)
                            .withRspTime(params.rspTime)
                            .withProtocol(normalizeProtocol(params.protocol))
                            .withImgFormat(loadLog.imageFormat)
                            .withIpType(getIpType(params.serverIp))
                            .withServerIp(params.serverIp)
                            .withCdnCacheStatus(params.cdnCacheStatus != null ? params.cdnCacheStatus.toUpperCase() : null)
                            .build()
                    );
                }
            }
        } catch (Throwable e) {
            Logger.e("Image.ReportUtil", "pmmStaticResReport throw:" + NullSafeOps.safeThrowableMessage(e));
        }
    }

    /**
     * Maps "http/1.1" to "http1.1", "h2" to "http2", and null or empty to "unknown"; any other
     * value passes through unchanged, so "h3" stays "h3".
     */
    public static String normalizeProtocol(String protocolText) {
        if (TextUtils.isEmpty(protocolText)) {
            return "unknown";
        }
        if (NullSafeOps.safeStringEquals("http/1.1", protocolText)) {
            return "http1.1";
        } else if (NullSafeOps.safeStringEquals("h2", protocolText)) {
            return "http2";
        } else {
            return protocolText;
        }
    }

    public static IpVersion getIpType(String ip) {
        // Null gives UNKNOWN. Any other string that IpUtils does not accept as IPv4, even one that
        // is not an address, is reported as IPV6.
        if (ip == null) {
            return IpVersion.UNKNOWN;
        } else return IpUtils.isIpv4(ip) ? IpVersion.IPV4 : IpVersion.IPV6;
    }

    /**
     * Zero and negative ids count as invalid, so those reports are silently skipped.
     */
    private static boolean isValidCode(int code) {
        return code > 0;
    }
}
