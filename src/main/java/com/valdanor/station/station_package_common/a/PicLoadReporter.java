/*
 * Reports the outcome of one image load as a single custom tracking event, and only while an AB
 * switch is on. Each optional input that is present becomes a tag, a string extra or a numeric
 * field: the hosting page sets the scene, the sign record gives the waybill code, and a usable
 * Bitmap gives its size. Missing inputs are left out of the event rather than sent as
 * placeholders, and any failure while building or sending is only logged.
 */
package com.valdanor.station.station_package_common.a;

import android.graphics.Bitmap;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.track.TrackReporter;
import com.valdanor.station.report.ReportTypes;

import java.util.HashMap;
import java.util.Map;

public class PicLoadReporter {

    /**
     * @param result 成功还是加载失败
     * @param pic     图片
     */
    public static void report(boolean result, Object pic, String url, RecordListResponse.SignRecord signRecord, BaseStationActivity activity, Exception e) {

        // With the switch off, nothing is built or sent.
        if (!AbTest.isTrue("ab_monitor_add_5080", true)) {
            return;
        }

        // Exceptions from building or sending the event are caught and logged here, so a reporting
        // problem does not reach the image-loading caller.
        try {
            Map<String, String> tags = new HashMap<>();
            // The scene tag is set only when the activity's simple class name equals one of the
            // three page names; any other page produces an event without a scene tag.
            if (activity != null) {
                String name = activity.getClass().getSimpleName();
                if (name.equals(ReportTypes.ImageReviewPage.DETAIL.value)) {
                    tags.put("scene", ReportTypes.ImageReviewSource.DETAIL.value);
                }
                if (name.equals(ReportTypes.ImageReviewPage.BATCH.value)) {
                    tags.put("scene", ReportTypes.ImageReviewSource.BATCH.value);
                }
                if (name.equals(ReportTypes.ImageReviewPage.SEND.value)) {
                    tags.put("scene", ReportTypes.ImageReviewSource.SEND.value);
                }
            }
            // Stored as the text "true" or "false".
            tags.put("result", String.valueOf(result));
            Map<String, String> extras = new HashMap<>();
            if (signRecord != null) {
                extras.put("waybill_code", signRecord.getWaybillCode());
            }
            if (url != null) {
                extras.put("image_url", url);
            }

            // The error message is added only for a failed load that came with an exception; a
            // successful load never carries one, even if an exception is passed.
            if (!result && e != null) {
                extras.put("error_msg", e.getMessage());
            }

            Map<String, Long> longFields = new HashMap<>();
            // Only a Bitmap that ImageUtils.isBitmapUsable accepts contributes width and height,
            // so any other object type leaves the numeric fields empty.
            if (pic != null) {
                if (pic instanceof Bitmap) {
                    Bitmap bitmap = (Bitmap) pic;
                    if (ImageUtils.isBitmapUsable(bitmap)) {
                        longFields.put("width", Long.valueOf(bitmap.getWidth()));
                        longFields.put("height", Long.valueOf(bitmap.getHeight()));
                    }
                }
            }
            // All three maps are attached even when empty, so every event has the same shape.
            CustomReport customReport = new CustomReport.CustomReportBuilder()
                    .setTags(tags)
                    .setLongFields(longFields)
                    .setExtras(extras)
                    .setReportId(92260L)
                    .build();
            TrackReporter.getInstance().report(customReport);
        } catch (Exception ex) {
            PLog.e("PicLoadReporter", "reportPicLoad: " + SafeCalls.getMessage(ex));
        }
    }


}
