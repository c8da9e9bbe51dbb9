/*
 * Receives finished task info, raw Titan task maps with a command id and receive timestamp, and
 * push profile records for handling.
 */
package com.valdanor.basiccomponent.titan;

import com.valdanor.basiccomponent.titan.info.TaskInfo;
import com.valdanor.basiccomponent.titan.jni.DataStructure.TitanPushProfile;

import java.util.Map;

public interface TaskInfoHandler {

    void handleTaskInfo(final TaskInfo taskInfo);

    void handleTitanTask(Map<String,String> jsonInfo, Map<String,String> deviceInfo, Map<String,Long> taskInfo,String cmdId,long recTimestamp);

    void handlePushProfile(TitanPushProfile message);
}
