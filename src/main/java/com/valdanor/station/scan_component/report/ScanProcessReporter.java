/*
 * Collects counts over one visit to a scan page and sends them as a single monitoring event of
 * labels and metrics. The caller creates an instance when the page opens, calls the record methods
 * as pages, key presses and photo uploads happen, and calls report when leaving. The constructor
 * reads three thresholds from Configuration. report uses them to pick a status code, with the PDA
 * rules on PDA devices and the inbound rules elsewhere. Two static fields carry the last status
 * and report time to the next instance, so each report also covers the gap since the previous one.
 */
package com.valdanor.station.scan_component.report;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;

public class ScanProcessReporter {

    /**
     * Thresholds read from Configuration, with defaults of 3 seconds, 0.1 and 0 when the keys are
     * unset.
     */
    private float pageStayThreshold;
    private float manualRatioThreshold;
    private float keyUpThreshold;
    // 总页数
    private int pageCount;
    // 人工识别页数
    private int manualPageCount;
    // 键盘指令次数
    private int keyUpCount;
    // 上传照片总数
    private int picUploadCount;
    // 上传照片成功
    private int picUploadSuccessCount;
    private final long startTime;
    private long reportInterval;

    /**
     * Static, so shared by every instance in the process. It is null until the first report, and
     * until then last_scan_status is left out.
     */
    private static String lastScanStatus;

    private static long lastReportTime;

    public ScanProcessReporter() {
        startTime = System.currentTimeMillis();
        // reportInterval stays 0 before the first report of the process. After that it is the gap
        // from the previous report to this page opening; for example, 4000 ms is sent as
        // page_interval 4.0.
        if (lastReportTime > 0) {
            reportInterval = startTime - lastReportTime;
        }
        pageStayThreshold = NumberUtils2.parseFloat(Configuration.getInstance().getConfiguration("station_scan.page_stay_threshold", "3"));
        manualRatioThreshold = NumberUtils2.parseFloat(Configuration.getInstance().getConfiguration("station_scan.manual_ratio_threshold", "0.1"));
        keyUpThreshold = NumberUtils2.parseFloat(Configuration.getInstance().getConfiguration("station_scan.key_up_threshold", "0"));
    }

    private String computePdaStatus() {
        // pageCount greater than manualPageCount means at least one page was recognised
        // automatically, so pageCount is at least 1 here. For example, 2 manual out of 10 pages
        // gives 0.2, which is above the 0.1 default, so MANUAL_OUT (4) is chosen. 1 manual out of
        // 20 gives 0.05 and MANUAL_IN (3).
        if (pageCount > manualPageCount) {
            float manualRatio = pageCount >= 1 ? (manualPageCount * 1F) / pageCount : 0;
            return manualRatio > manualRatioThreshold ? PdaScanStatus.MANUAL_OUT.value : PdaScanStatus.MANUAL_IN.value;
        }
        // 实时页面全部没有结果
        return keyUpCount > keyUpThreshold ? PdaScanStatus.NO_RESULT_KEY.value : PdaScanStatus.NO_RESULT_NO_KEY.value;
    }

    private String computeInboundStatus(float pageStayTime) {
        if (pageCount > manualPageCount) {
            float manualRatio = pageCount >= 1 ? (manualPageCount * 1F) / pageCount : 0;
            return manualRatio > manualRatioThreshold ? InboundScanStatus.MANUAL_OUT.value : InboundScanStatus.MANUAL_IN.value;
        }
        // 实时页面全部没有结果
        return pageStayTime > pageStayThreshold ? InboundScanStatus.NO_RESULT_OUT.value : InboundScanStatus.NO_RESULT_IN.value;
    }

    public void recordPage(boolean isManual) {
        if (isManual) {
            ++manualPageCount;
        }
        ++pageCount;
    }

    public void recordKeyUp() {
        ++keyUpCount;
    }

    public void recordPicUpload() {
        ++picUploadCount;
    }

    public void recordPicUploadSuccess() {
        ++picUploadSuccessCount;
    }

    public void report(ScanSource scanSource) {
        long currTime = System.currentTimeMillis();
        // Seconds since construction, so 5200 ms becomes 5.2. The same value is both the inbound
        // stay time and page_cost.
        float costInterval = (currTime - this.startTime) / 1000F;

        HashMap<String, String> labelMap = new HashMap<>();
        NullSafeOps.safeMapPut(labelMap, "inbound_entry", scanSource.value);
        if (lastScanStatus != null) {
            NullSafeOps.safeMapPut(labelMap, "last_scan_status", lastScanStatus);
        }

        String scanStatus;
        if (AppInfo.isPda()) {
            scanStatus = computePdaStatus();
            NullSafeOps.safeMapPut(labelMap, "pda_scan_status", scanStatus);
        } else {
            scanStatus = computeInboundStatus(costInterval);
            NullSafeOps.safeMapPut(labelMap, "inbound_scan_status", scanStatus);
        }

        HashMap<String, Float> metricsMap = new HashMap<>();
        // 是否有上拍照片
        if (picUploadCount > 0) {
            float uploadSuccRatio = (picUploadSuccessCount * 1F) / picUploadCount;
            float uploadSuccOri = uploadSuccRatio * 10F;
            // 照片拍照成功率 0-10，范围0-1，0-10代表由低到高
            String picUploadSuccessLevel = String.valueOf(Math.min((int) uploadSuccOri, 10));
            NullSafeOps.safeMapPut(labelMap, "pic_upload_success_level", picUploadSuccessLevel);
            NullSafeOps.safeMapPut(metricsMap, "pic_upload_success_ratio", uploadSuccRatio);

            // 当上拍次数大于5值为more，否则为less
            String picUploadStatus = picUploadCount > 5 ? "more" : "less";
            NullSafeOps.safeMapPut(labelMap, "pic_upload_status", picUploadStatus);
        }

        if (AppInfo.isPda()) {
            // 如果是PDA，上报影响因素参数
            // 点亮照明识别率
            float pdaRecogRatio = keyUpCount > 0 ? ((pageCount - manualPageCount) * 1F) / keyUpCount : 0;
            NullSafeOps.safeMapPut(metricsMap, "pda_recog_ratio", pdaRecogRatio);
            NullSafeOps.safeMapPut(metricsMap, "key_up_count", keyUpCount * 1F);
        }

        // 人工点击占比
        float manualRatio = pageCount > 0 ? (manualPageCount * 1F) / pageCount : 0;
        NullSafeOps.safeMapPut(metricsMap, "manual_percent", manualRatio);

        // 有效进入总数
        NullSafeOps.safeMapPut(metricsMap, "prepare_count", pageCount * 1F);
        // 页面停留总时长
        NullSafeOps.safeMapPut(metricsMap, "page_cost", costInterval);
        // 进出页面间隔时长
        NullSafeOps.safeMapPut(metricsMap, "page_interval", reportInterval / 1000F);

        PmmReportUtil.reportPmmAll(92058, labelMap, null, null, metricsMap);

        // Saved only after the event is sent. The next instance then reports this visit's status
        // as last_scan_status and measures its interval from this moment.
        lastScanStatus = scanStatus;
        lastReportTime = System.currentTimeMillis();
        PLog.i("ScanProcessReporter", "report success");
    }

    public enum ScanSource {
        /**
         * value becomes the inbound_entry label of the report.
         */
        SCAN("scan"), QUICK("quick"), CAPTURE("capture"), BATCH("batch"), RURAL("rural");
        private final String value;

        ScanSource(String value) {
            this.value = value;
        }
    }

    /**
     * Codes sent as inbound_scan_status on devices that are not PDAs.
     */
    public enum InboundScanStatus {
        NO_RESULT_IN("1"), NO_RESULT_OUT("2"), MANUAL_IN("3"), MANUAL_OUT("4");
        private final String value;

        InboundScanStatus(String value) {
            this.value = value;
        }
    }

    /**
     * Codes sent as pda_scan_status on PDA devices. Codes 3 and 4 use the same manual-ratio rule
     * as the inbound ones.
     */
    public enum PdaScanStatus {
        NO_RESULT_NO_KEY("1"), NO_RESULT_KEY("2"), MANUAL_IN("3"), MANUAL_OUT("4");
        private final String value;

        PdaScanStatus(String value) {
            this.value = value;
        }
    }

}
