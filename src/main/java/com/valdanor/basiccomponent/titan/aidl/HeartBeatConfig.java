package com.valdanor.basiccomponent.titan.aidl;

import com.valdanor.basiccomponent.titan.jni.DataStructure.StHeartbeatConfig;

import java.util.HashMap;

/**
 * The long link's heartbeat settings as the app gives them at init: default foreground and
 * background intervals (-1 = the library's own) and per-link intervals by link type.
 */
public class HeartBeatConfig {
    public int fgInterval;
    public int bgInterval;
    public HashMap<Integer, StHeartbeatConfig> heartbeatIntervaleMaps;

    public HeartBeatConfig(int fgInterval, int bgInterval, HashMap<Integer, StHeartbeatConfig> heartbeatIntervaleMaps) {
        this.fgInterval = fgInterval;
        this.bgInterval = bgInterval;
        this.heartbeatIntervaleMaps = heartbeatIntervaleMaps;
    }
}
