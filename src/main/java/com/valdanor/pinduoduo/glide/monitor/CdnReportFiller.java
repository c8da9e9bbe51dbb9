/*
 * Copies CDN monitoring data from a CdnMonitorParams into the fields of a b_2 log record.
 * Request-level values are copied first. The last entry of the net-metrics list then fills the
 * per-connection fields, and each non-null entry becomes a b_2.a_2 in a list stored in bg. Each
 * early return keeps the fields already written and leaves the rest untouched.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.bumptech.glide.load.b.b_2;
import com.valdanor.basiccomponent.cdn.monitor.CdnMonitorParams;
import com.valdanor.basiccomponent.cdn.monitor.CdnNetMetrics;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// 填充CDN信息
public class CdnReportFiller {

    public static void fillImageLoadInfo(CdnMonitorParams params, b_2 log) {
        if (params == null || log == null) {
            return;
        }
        log.ay = params.getRequestUrl();
        log.az = params.getRequestHost();
        log.aB = params.getCdnVendor();
        log.aC = params.getCdnPool();
        log.aD = params.getRetryCount();
        log.aE = params.getTotalCost();

        // A null or empty metrics list ends here with only the request-level fields filled and bg
        // left as it was.
        List<CdnNetMetrics> infos = params.getNetMetricsList();
        if (infos == null) {
            return;
        }
        int size = NullSafeOps.safeListSize(infos);
        if (size == 0) {
            return;
        }
        // Only the last entry feeds the single-value fields: with three entries, index 2 is used.
        // If that entry is null the method returns, so bg is not set even when earlier entries are
        // present.
        CdnNetMetrics info = NullSafeOps.safeListGet(infos, size - 1);
        if (info == null) {
            return;
        }

        log.aF = info.getServerIp();
        log.aH = info.getProtocol();
        log.aI = info.getHost();
        log.aJ = info.getStatusCode();
        log.aK = info.getErrorCode();
        log.aL = info.getDnsCost();
        log.aM = info.getConnectCost();
        log.aN = info.getTlsCost();
        log.aO = info.getRequestCost();
        log.aP = info.getFirstPacketCost();
        log.aQ = info.getResponseCost();
        log.aR = info.getErrorMessage();
        log.aS = info.getTotalCost();
        log.au = info.getNetworkType();
        log.av = info.getConnectionReused();

        // The list is built in order from every non-null entry, including the last one already
        // copied above; null entries are skipped rather than added as empty items.
        List<b_2.a_2> infoList = new ArrayList<>();
        Iterator iterator = NullSafeOps.safeListIterator(infos);
        while (iterator.hasNext()) {
            CdnNetMetrics metrics = (CdnNetMetrics) iterator.next();
            if (metrics == null) {
                continue;
            }
            b_2.a_2 fb = new b_2.a_2();
            fb.a = metrics.getUrl();
            fb.b = metrics.getDnsCost();
            fb.c = metrics.getConnectCost();
            fb.d = metrics.getFirstPacketCost();
            fb.e = metrics.getSendCost();
            fb.f = metrics.getTotalCost();
            fb.g = metrics.getHost();
            fb.h = metrics.getServerIp();
            fb.i = metrics.getConnectionReused();
            infoList.add(fb);
        }
        log.bg = infoList;
    }
}
