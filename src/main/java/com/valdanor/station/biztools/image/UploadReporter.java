/*
 * Sends one monitoring report about the outcome of a receipt image upload. reportUploadResult
 * collects app version details into one map, and puts the waybill, scene, package, status and
 * network state into a tag map. It also turns the status code into a fixed message before both
 * maps are reported under a single metric id.
 */
package com.valdanor.station.biztools.image;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;

public class UploadReporter {

    public static void reportUploadResult(String status, String waybillNo, String scene, String pkgId) {
        // upload successful = status "1", no image = status "2", upload fails = status "3"
        HashMap<String, String> stringMap = new HashMap<>();
        NullSafeOps.safeMapPut(stringMap, "version", AppInfo.getBuildName());
        // The internal number is turned into a string by concatenating it with "" so it can be put
        // in the string map.
        NullSafeOps.safeMapPut(stringMap, "internal_no", "" + Foundation.getInstance().getAppTools().getInternalNo());

        HashMap<String, String> tags = new HashMap<>();
        // These two tags come from static fields on ImageUploader2. A badNetFlag that is null or
        // false is reported as "normal_net".
        NullSafeOps.safeMapPut(tags, "ab_bad_net", ImageUploader2.abBadNet ? "1" : "0");
        NullSafeOps.safeMapPut(tags, "upload_error_msg",
                ImageUploader2.badNetFlag != null && UnboxGuard.unboxBoolean(ImageUploader2.badNetFlag) ? "tortoise_net" : "normal_net"
        );
        NullSafeOps.safeMapPut(tags, "event", "repo_image_upload");
        NullSafeOps.safeMapPut(tags, "waybill_number", waybillNo);
        NullSafeOps.safeMapPut(tags, "scene", scene);
        NullSafeOps.safeMapPut(tags, "image_status", status);
        NullSafeOps.safeMapPut(tags, "package_id", pkgId);

        // Statuses "4" to "6" have their own messages as well. Any status outside "1" to "6" gets
        // an empty error message.
        NullSafeOps.safeMapPut(tags, "error_msg", NullSafeOps.safeStringEquals("1", status) ?
                "receipt image upload success" :
            NullSafeOps.safeStringEquals("2", status) ?
                "no receipt image because of manual enter waybill" :
            NullSafeOps.safeStringEquals("3", status) ?
                "receipt image upload fail" :
            NullSafeOps.safeStringEquals("4", status) ?
                "receipt image name not return from backend":
            NullSafeOps.safeStringEquals("5", status) ?
                "report image url fail" :
            NullSafeOps.safeStringEquals("6", status) ?
                "no image in ocr process" : ""
        );
        NullSafeOps.safeMapPut(tags, "is_pda", AppInfo.isPda() ? "true" : "false");
        // The business type of the current session user is stored as a string tag.
        NullSafeOps.safeMapPut(tags, "biz_type", "" + AppSession.getInstance().getUserInfo().getBizType());

        PmmReportUtil.reportPmm(90355, tags, stringMap);
    }
}
