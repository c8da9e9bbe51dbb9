/*
 * Deprecated holder of a command id, a task id, a raw buffer and an extra Bundle; every field is
 * final except msgId, which can be set after construction.
 */
package com.valdanor.basiccomponent.titan.push;

import android.os.Bundle;

/**
 * 此类已经废弃
 */
@Deprecated
public class PushMessage {

    public PushMessage(int cmdId, int taskId, byte[] buffer, Bundle extra) {
        this.cmdId = cmdId;
        this.taskId = taskId;
        this.buffer = buffer;
        this.extra = extra;
    }

    public final int cmdId;
    public final int taskId;
    public final byte[] buffer;
    public final Bundle extra;
    public String msgId;
}
