/*
 * Reports permission-grant results and permission-popup impressions and clicks as tracking events.
 * The authorize events carry page_sn, feature and is_authorize. A flow-control switch decides
 * whether a device id is attached. The page_sn comes from a PermissionRequestActivity's page
 * context, from a RequestInfoProvider's headers, or from the caller.
 */
package com.valdanor.pinduoduo.permission.utils;

import android.app.Activity;
import android.content.Context;

import com.melvetor.android.common.interfaces.RequestInfoProvider;
import com.melvetor.android.common.stat.EventStat;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.common.track.EventTrackSafetyUtils;
import com.valdanor.pinduoduo.permission.request.PermissionRequestActivity;
import com.valdanor.pinduoduo.phoneinfo.provider.PhoneInfo;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.util.ActivityUtil;

import java.util.Map;

public class PermissionTracker {

    public static void trackRequestAuthorize(PermissionRequestActivity requestActivity, String feature, int authorized) {
        // page_sn is read from the request activity's page context and passed to trackAuthorize.
        trackAuthorize((String) NullSafeOps.safeMapGet(requestActivity.getPageContext(), "page_sn"), feature, authorized);
    }

    /**
     * Uses the application context, so it works without an activity; authorized is sent as its
     * decimal string, for example 1 becomes "1".
     */
    public static void trackAuthorize(String pageSn, String feature, int authorized) {
        Context context = NewBaseApplication.getContext();
        EventTrackSafetyUtils.Builder builder = EventTrackSafetyUtils.with(context).op(EventStat.OpType.EVENT).subOp("app_authorize").append("page_sn", pageSn).append("feature", feature).append("is_authorize", Integer.toString(authorized));
        // The device id field is added only while the flow-control switch is on, and the switch
        // defaults to on.
        if (isAndroidIdEnabled()) {
            String deviceId = PhoneInfo.query(context, "com.valdanor.pinduoduo.permission.utils.PermissionTrackUtil");
            builder.append("android_id", deviceId);
        }
        builder.track();
    }

    /**
     * Sends nothing unless the activity is valid and implements RequestInfoProvider; otherwise it
     * builds the same event as trackAuthorize, reading page_sn from the request headers.
     */
    public static void trackAuthorizeIfAttached(Activity activity, String feature, int authorized) {
        if (ActivityUtil.isValid(activity) && activity instanceof RequestInfoProvider) {
            String pageSn = (String) NullSafeOps.safeMapGet(((RequestInfoProvider) activity).getHeaders(), "page_sn");
            EventTrackSafetyUtils.Builder builder = EventTrackSafetyUtils.with(activity).op(EventStat.OpType.EVENT).subOp("app_authorize").append("page_sn", pageSn).append("feature", feature).append("is_authorize", Integer.toString(authorized));
            if (isAndroidIdEnabled()) {
                String deviceId = PhoneInfo.query(activity, "com.valdanor.pinduoduo.permission.utils.PermissionTrackUtil");
                builder.append("android_id", deviceId);
            }
            builder.track();
        }
    }

    private static boolean isAndroidIdEnabled() {
        return AbTest.instance().isFlowControl("an_permission_android_id_6380", true);
    }

    /**
     * An impression uses one element id and a click uses one of two, chosen by confirmed;
     * confirmed has no effect on impressions.
     */
    public static void trackPopupElement(Context context, boolean isImpr, boolean confirmed) {
        EventTrackSafetyUtils.Builder builder = EventTrackSafetyUtils.with(context);
        if (isImpr) {
            builder.impr().pageElSn(719792);
        } else {
            builder.click().pageElSn(confirmed ? 719793 : 719794);
        }
        if (context instanceof PermissionRequestActivity) {
            Map<String, String> params = ((PermissionRequestActivity) context).getPageContext();
            // When the page context is empty, page_sn "10023" is put into that same map before its
            // entries are copied.
            if (NullSafeOps.safeMapSize(params) == 0) {
                NullSafeOps.safeMapPut(params, "page_sn", "10023");
            }
            // Every page-context entry becomes an event field, so any extra keys in the map are
            // reported too.
            for (Map.Entry<String, String> entry : params.entrySet()) {
                builder.append(entry.getKey(), entry.getValue());
            }
        }
        builder.track();
    }
}
