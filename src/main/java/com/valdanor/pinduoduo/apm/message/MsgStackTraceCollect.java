/*
 * Pairs a message id with the list of stack samples taken for it; the list reference is stored as
 * given, not copied.
 */
package com.valdanor.pinduoduo.apm.message;

import java.util.LinkedList;

public class MsgStackTraceCollect {
    public long msgId;
    public LinkedList<MsgStackTrace> msgStackTraceList;

    public MsgStackTraceCollect(long msgId, LinkedList<MsgStackTrace> msgStackTraceList) {
        this.msgId = msgId;
        this.msgStackTraceList = msgStackTraceList;
    }
}
