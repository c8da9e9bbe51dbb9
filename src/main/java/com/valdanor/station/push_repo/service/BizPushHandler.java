/*
 * Handles Titan push messages of business type 270006 on the main process. It reads ship_code from
 * the JSON body and, when that value is present, removes that key's cached courier from the
 * CourierManager singleton on the UI thread, so the next lookup for that code queries the server
 * again.
 */
package com.valdanor.station.push_repo.service;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;

import org.json.JSONException;
import org.json.JSONObject;

@TitanHandler(biztypes = {270006}, pushMsgReceiveProc = TitanPushProcess.MAIN)
public class BizPushHandler implements ITitanPushHandler {
    private static void removeCourierCache(String key) {
        CourierManager.getInstance().removeCourier(key);
    }

    @Override
    public boolean handleMessage(TitanPushMessage msg) {
        // A null message is logged and still reported as handled.
        if (msg == null) {
            PLog.i("BizPushHandler", "msg is null");
            return true;
        }
        PLog.i("BizPushHandler", "body = " + msg.msgBody);
        try {
            JSONObject jsonObject = new JSONObject(msg.msgBody);
            String ship_code = jsonObject.optString("ship_code");
            // optString returns an empty string for a missing key, so an absent or empty ship_code
            // leaves the cache untouched.
            if (!TextUtils.isEmpty(ship_code)) {
                ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "BizPushHandler#handleMessage", () -> removeCourierCache(ship_code));
            }
        } catch (JSONException e) {
            // A body that is not valid JSON is only printed, and the method still returns true.
            e.printStackTrace();
        }
        return true;
    }
}
