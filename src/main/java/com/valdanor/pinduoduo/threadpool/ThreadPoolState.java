/*
 * Holds static, process-wide flags and maps and has no methods. The maps link an int id to a start
 * time and a name, and a start time back to an id. state is volatile, so writes are seen across
 * threads.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.ConcurrentHashMap;

public class ThreadPoolState {
    public static boolean enabled = true;

    private static String tag = "";

    static ConcurrentHashMap<Integer, Long> idToStartTime = new ConcurrentHashMap<>();

    static ConcurrentHashMap<Long, Integer> startTimeToId = new ConcurrentHashMap<>();

    static ConcurrentHashMap<Integer, String> idToName = new ConcurrentHashMap<>();

    public static boolean  debug = false;

    static volatile byte state = 0;
}
