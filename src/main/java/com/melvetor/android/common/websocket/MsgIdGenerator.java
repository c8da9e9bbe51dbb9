package com.melvetor.android.common.websocket;

/**
 * Ids for messages written on this device: the time in milliseconds, moved on by one when a
 * message was already given that millisecond, so ids stay unique and increasing.
 */
public class MsgIdGenerator {
    private static long lastId;

    public static synchronized long generate(long currentTimeMillis) {
        lastId = Math.max(currentTimeMillis, lastId + 1);
        return lastId;
    }
}
