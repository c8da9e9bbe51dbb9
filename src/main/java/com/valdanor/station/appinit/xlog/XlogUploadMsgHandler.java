/*
 * Handles push messages annotated for business type 6 by parsing each non-empty body as JSON
 * upload parameters and submitting an upload. Unlike the broadcast receiver, it applies no session
 * defaults and no id check, so the parsed info is passed straight through. It returns true whether
 * or not an upload was made.
 */
package com.valdanor.station.appinit.xlog;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;
import com.valdanor.station.functional.JsonUtil;

@TitanHandler(biztypes = {6}, pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = true)
public class XlogUploadMsgHandler implements ITitanPushHandler {
    @Override // com.valdanor.basiccomponent.titan.push.ITitanPushHandler
    public boolean handleMessage(TitanPushMessage titanPushMessage) {
        PLog.i("Station.XlogUploadMsgHandler", titanPushMessage.msgBody);
        if (!TextUtils.isEmpty(titanPushMessage.msgBody)) {
            XlogUploadManager.getInstance().upload(JsonUtil.fromJson(titanPushMessage.msgBody, XlogUploadInfo.class));
        }
        return true;
    }
}
