/*
 * Sends one monitoring report for a dialog described by a DialogContentEntity. showReport forwards
 * to reportResult as a success, and reportResult builds a tag map (event, page, popup type,
 * visibility, an optional success flag and lego path) and a field map (keys, title, content, lego
 * URL). Both maps go to PmmReportUtil under a fixed report id. Any exception is logged and
 * swallowed, so callers never see a failure.
 */
package com.valdanor.station.biztools.dialog.report;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.android.efix.g;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.station.biztools.entity.DialogContentEntity;
import com.valdanor.station.util.PmmReportUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 上报埋点信息
 */

public class HomeUnionDialogReport {

    public static void showReport(DialogContentEntity content, String pageSn) {
        if (g.k(content, pageSn, 175).a) {
            return;
        }
        // Showing counts as a success, so is_success becomes "1" when the popup type is 80.
        reportResult(content, pageSn, true);
    }

    public static void reportResult(DialogContentEntity dialogContentEntity, String pageSn, boolean isSucc) {
        if (g.l(dialogContentEntity, pageSn, isSucc ? (byte) 1 : (byte) 0, 176).a) {
            return;
        }
        // With no entity there is nothing to describe, so no report is sent.
        if (dialogContentEntity == null) {
            return;
        }
        try {
            // When this experiment flag is on, reporting is switched off entirely.
            if (AbTest.isTrue("ab_pro_home_dialog_report_50900", false)) {
                return;
            }
            Map<String, String> tags = new HashMap<>();
            tags.put("event", "union_dialog");
            tags.put("page_sn", pageSn);
            tags.put("popup_type", String.valueOf(dialogContentEntity.popupType));
            String isHomePopupKey = "is_home_popup";
            tags.put(isHomePopupKey, dialogContentEntity.visible ? "1" : "0");
            // The success flag is recorded only for popup type 80; other types carry no is_success
            // tag.
            if (dialogContentEntity.popupType == 80) {
                tags.put("is_success", isSucc ? "1" : "0");
            }

            String legoPathKey = "lego_path";
            // Parsing the lego URL has its own try, so a malformed URL only drops the lego_path
            // tag and the report is still sent.
            try {
                if (!TextUtils.isEmpty(dialogContentEntity.legoUrl)) {
                    Uri uri = Uri.parse(dialogContentEntity.legoUrl);
                    // The tag is set only when lego_ssr_api is present and non-empty in the query
                    // string; e.g. a URL ending "?lego_ssr_api=/x" gives lego_path "/x".
                    if (uri != null && !TextUtils.isEmpty(uri.getQueryParameter("lego_ssr_api"))) {
                        tags.put(legoPathKey, uri.getQueryParameter("lego_ssr_api"));
                    }
                }
            } catch (Exception e) {
                PLog.e("HomeUnionDialogReport", Log.getStackTraceString(e));
            }
            Map<String, String> fields = new HashMap<>();
            fields.put("popup_key", dialogContentEntity.popupKey);
            fields.put("title", dialogContentEntity.title);
            fields.put("content", dialogContentEntity.content);
            fields.put("bus_popup_key", dialogContentEntity.busPopupKey);
            // The full lego URL is added only when it is non-empty, while the four fields above
            // are put even when their values are null.
            if (!TextUtils.isEmpty(dialogContentEntity.legoUrl)) {
                fields.put("lego_url", dialogContentEntity.legoUrl);
            }
            PmmReportUtil.reportPmm(92280, tags, fields);
        } catch (Exception e) {
            PLog.e("HomeUnionDialogReport", Log.getStackTraceString(e));
        }
    }
}
