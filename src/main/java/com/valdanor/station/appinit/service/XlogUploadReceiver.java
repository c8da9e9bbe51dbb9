/*
 * Handles a broadcast whose KEY_PARAMS extra holds JSON upload parameters. onReceive passes the
 * intent to uploadLog, which parses the JSON and rebuilds it with fillDefaults around the
 * session's pddid and user id. The result goes to the upload manager only when hasValidId finds at
 * least one of those ids. Exceptions from parsing or uploading are logged and not rethrown, so a
 * malformed broadcast ends quietly.
 */
package com.valdanor.station.appinit.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.android.efix.g;
import com.android.efix.h;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.appinit.xlog.XlogUploadInfo;
import com.valdanor.station.appinit.xlog.XlogUploadManager;
import com.valdanor.station.functional.JsonUtil;

public class XlogUploadReceiver extends BroadcastReceiver {
    private void uploadLog(Intent intent) {
        if (g.d(intent, this, 45).a) {
            return;
        }
        Logger.i("XlogUploadReceiver", "uploadLog, intent:" + intent);
        if (intent == null) {
            return;
        }
        try {
            // If this parse yields null, fillDefaults still returns a record built from the
            // session alone.
            XlogUploadInfo info_tmp = JsonUtil.fromJson(intent.getStringExtra("KEY_PARAMS"), XlogUploadInfo.class);

            XlogUploadInfo info = fillDefaults(info_tmp);
            boolean isIdLegal = hasValidId(info);
            Logger.i("XlogUploadReceiver", "isIdLegal:" + isIdLegal + ", info:" + JsonUtil.toJson(info));
            if (isIdLegal) {
                XlogUploadManager.getInstance().upload(info);
            }
        } catch (Exception e) {
            Logger.e("XlogUploadReceiver", Log.getStackTraceString(e));
        }
    }

    /**
     * Both ids are set in fillDefaults from the session, never from the sender, so only the local
     * session decides whether the upload goes ahead.
     */
    private boolean hasValidId(XlogUploadInfo xlogUploadInfo) {
        h patchResult = g.d(xlogUploadInfo, this, 50);
        if (patchResult.a) {
            return ((Boolean) patchResult.b).booleanValue();
        }
        return !TextUtils.isEmpty(xlogUploadInfo.getPddid()) || !TextUtils.isEmpty(xlogUploadInfo.getUserId());
    }

    /**
     * Builds a new record instead of editing the parsed one. Identity always comes from the
     * session. Date, log level, uuid and a non-zero timestamp are copied only when the sender
     * supplied them, and the parsed logLevel is stored in log_level.
     */
    private XlogUploadInfo fillDefaults(XlogUploadInfo info) {
        h patchResult = g.d(info, this, 53);
        if (patchResult.a) {
            return (XlogUploadInfo) patchResult.b;
        }
        XlogUploadInfo defaultInfo = new XlogUploadInfo();
        // Each session lookup falls back to an empty string on any exception, so a failure in one
        // still leaves the other id usable.
        String pddid = "";
        try {
            pddid = AppSession.getInstance().getPddId();
        } catch (Exception e) {
            Logger.e("XlogUploadReceiver", e);
        }
        defaultInfo.setPddid(pddid);

        String uid = "";
        try {
            uid = AppSession.getInstance().getAuthProvider().getUserId();
        } catch (Exception e) {
            Logger.e("XlogUploadReceiver", e);
        }
        defaultInfo.setUserId(uid);
        if (info == null) {
            return defaultInfo;
        }
        if (!TextUtils.isEmpty(info.getDate())) {
            defaultInfo.setDate(info.getDate());
        }
        if (!TextUtils.isEmpty(info.getLogLevel())) {
            defaultInfo.setLog_level(info.getLogLevel());
        }
        if (info.getTimestamp() != 0) {
            defaultInfo.setTimestamp(info.getTimestamp());
        }
        // getUuid never returns empty, because an absent uuid yields a fresh random one. This copy
        // therefore always runs and fixes a single uuid on the record.
        if (!TextUtils.isEmpty(info.getUuid())) {
            defaultInfo.setUuid(info.getUuid());
        }
        return defaultInfo;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (g.e(context, intent, this, 41).a) {
            return;
        }
        Logger.i("XlogUploadReceiver", "onReceive, intent:" + intent);
        uploadLog(intent);
    }
}
