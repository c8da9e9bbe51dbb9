/*
 * Handles a remote command whose payload is JSON that describes a log upload. The payload is
 * parsed with Gson, the process list is split on commas, and the start and end times are converted
 * from seconds to milliseconds. A non-manual upload task is then started through the XlogManager
 * builder. The method returns true on every path, including an empty payload, a null parse result
 * and an exception.
 */
package com.valdanor.pinduoduo.xlog;

import com.google.gson.Gson;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.command_center.internal.command.BaseCommand;

public class XlogUploadCommandListener implements com.valdanor.pinduoduo.command_center.CommandListener {
    private static final String TAG = "XlogUploadCommandListener";

    @Override
    public boolean onProcessCommand(BaseCommand baseCommand) {
        try {
            String payload = baseCommand.payload;
            PLog.i(TAG, "start xlog upload:" + payload);
            // A null or empty payload is skipped without any log beyond the start line.
            if (payload != null && !payload.isEmpty()) {
                XlogUploadCommand command = new Gson().fromJson(payload, XlogUploadCommand.class);
                // A null processNames would make split throw, so the command is rejected here.
                if (command == null || command.processNames == null) {
                    PLog.i(TAG, "parse command failed, command is null.");
                } else {
                    // There is no trimming: "a,b" gives ["a","b"], but "a, b" gives ["a"," b"].
                    String[] processes = command.processNames.split(",");
                    // The times arrive in seconds, so start 1600 becomes timeRange start 1600000
                    // ms.
                    XlogManager.newUploadTask(command.taskId)
                            .manual(false)
                            .processNames(processes)
                            .needWifi(command.needWifi)
                            .timeRange(command.start * 1000, command.end * 1000)
                            .ignoreSizeLimit(command.ignoreSizeLimit)
                            .upload();
                }
            }
        } catch (Exception e) {
            // Invalid JSON throws inside fromJson and ends up here, and the method still returns
            // true below.
            PLog.i(TAG, "onProcessCommand error:" + SafeCalls.getMessage(e));
        }
        return true;
    }

    /**
     * Gson binds these fields by name; a key missing from the payload leaves the field null, 0 or
     * false.
     */
    static class XlogUploadCommand {
        // 进程名，逗号分隔，all代表所有日志
        String processNames;
        // 日志日期起始时间，unix时间戳，秒
        long start;
        // 日志日期结束时间，unix时间戳，秒
        long end;
        // 是否只在wifi下才触发上传
        boolean needWifi;
        // 是否允许超出上传size限制
        boolean ignoreSizeLimit;
        // 上报结果task id
        String taskId;
    }
}
