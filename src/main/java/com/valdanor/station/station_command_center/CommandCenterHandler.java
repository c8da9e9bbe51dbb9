package com.valdanor.station.station_command_center;

import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.pinduoduo.command_center.CommandListener;
import com.valdanor.pinduoduo.command_center.internal.command.BaseCommand;
import com.valdanor.pinduoduo.titan_annotations.TitanHandler;
import com.valdanor.pinduoduo.titan_annotations.TitanPushProcess;
import com.valdanor.pinduoduo.xlog_upload.XlogUploadCommandListener;
import com.valdanor.station.functional.JsonUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Takes the backend's commands to this device (push biz type 270003): the body is one command
 * (command_id, user_unique_id, template_id, payload), offered to the command listeners in turn
 * until one takes it. A command names no kind, so the listeners' order decides.
 */
@TitanHandler(biztypes = {270003}, pushMsgReceiveProc = TitanPushProcess.MAIN, pushProcBackUp = true)
public class CommandCenterHandler implements ITitanPushHandler {
    private static final String TAG = "CommandCenterHandler";

    private final List<CommandListener> listeners = Arrays.<CommandListener>asList(new XlogUploadCommandListener());

    @Override
    public boolean handleMessage(TitanPushMessage message) {
        if (message == null) {
            return true;
        }
        PLog.i(TAG, "msgId=%s, body=%s", message.msgId, message.msgBody);
        BaseCommand command = JsonUtil.fromJson(message.msgBody, BaseCommand.class);
        if (command == null) {
            return true;
        }
        for (CommandListener listener : listeners) {
            if (listener.onCommand(command)) {
                return true;
            }
        }
        PLog.i(TAG, "no listener took command %s", command.id);
        return true;
    }
}
