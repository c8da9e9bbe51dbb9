/*
 * Handles a remote command whose payload is JSON describing a log upload. The payload is parsed
 * into XlogUploadCommand, and its comma-separated process list, task id, wifi flag, time range and
 * size-limit flag are fed into an XlogUploadSetup request builder, which then starts the upload.
 */
package com.valdanor.pinduoduo.xlog_upload;

import com.google.gson.Gson;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.command_center.CommandListener;
import com.valdanor.pinduoduo.command_center.internal.command.BaseCommand;

public class XlogUploadCommandListener implements CommandListener {
    @Override
    public boolean onCommand(BaseCommand baseCommand) {
        try {
            String payload = baseCommand.payload;
            PLog.i("XlogUploadCommandListener", "start xlog upload:" + payload);
            if (payload == null || payload.isEmpty()) {
                return true;
            } else {
                XlogUploadCommand command = (new Gson()).fromJson(payload, XlogUploadCommand.class);
                if (command != null && command.processNames != null) {
                    // Splits with no trimming, so "main, push" yields "main" and " push".
                    String[] logProcesses = command.processNames.split(",");
                    // The builder marks the upload as not user-triggered; the time range bounds
                    // are start and end multiplied by 1000, so start 60 becomes 60000.
                    XlogUploadSetup
                            .newRequestBuilder(command.taskId)
                            .setUserTriggered(false)
                            .setProcesses(logProcesses)
                            .setNeedWifi(command.needWifi)
                            .setTimeRange(command.start * 1000, command.end * 1000)
                            .setIgnoreSizeLimit(command.ignoreSizeLimit)
                            .upload();
                } else {
                    PLog.i("XlogUploadCommandListener",
                            "parse command failed, command is null.");
                }
                return true;
            }
        } catch (Exception e) {
            PLog.i("XlogUploadCommandListener",
                    "onProcessCommand error:" + NullSafeOps.safeExceptionMessage(e));
        }
        return true;
    }

    /**
     * Gson fills these fields by their exact names; missing booleans stay false and missing longs
     * stay 0.
     */
    static class XlogUploadCommand {
        String taskId;
        String processNames;
        boolean needWifi;
        boolean ignoreSizeLimit;
        long start;
        long end;
    }
}
