/*
 * Receives push messages registered for one business type and republishes those with sub-types
 * 1100 and 1000 as named JsonMessages on MessageCenter2. The parsed message body becomes the data.
 */
package com.valdanor.station.send;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 将工单和通知推送转发到消息中心
 */
@SuppressWarnings("rawtypes")
@TitanHandler(biztypes = {270007}, pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = true)
public class SendMsgPushHandler implements ITitanPushHandler {
    private final String TAG = "MsgPushHandler";

    @Override
    public boolean handleMessage(TitanPushMessage titanPushMessage) {

        if (titanPushMessage == null) {
            PLog.i(TAG, "titanPushMessage == null");
            // Returns true on every path, including a null message, an unknown sub-type or a body
            // that cannot be parsed.
            return true;
        }

        PLog.i(TAG, "msgBody=%s,subtype=%s", titanPushMessage.msgBody,
                titanPushMessage.subBizType);

        JsonMessage message;
        if (titanPushMessage.subBizType == 1100) {
            message = new JsonMessage("message_new_ticket");
        } else if (titanPushMessage.subBizType == 1000) { // 新消息通知
            message = new JsonMessage("message_notice_new_msg");
        } else return true;


        // A body that is not a JSON object throws JSONException, which is printed, and the message
        // is never sent.
        try {
            message.data = new JSONObject(titanPushMessage.msgBody);
            MessageCenter2.getInstance().sendMessage(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return true;
    }
}
