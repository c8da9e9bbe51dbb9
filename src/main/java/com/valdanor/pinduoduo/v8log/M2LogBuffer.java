/*
 * Every message goes to LegoLog.debug, but it is also stored in the ring only when the context
 * reports main-thread-only. dumpLog pushes the stored lines oldest first as a script array, and
 * reset empties the ring and pushes undefined.
 */
package com.valdanor.pinduoduo.v8log;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

// Ring buffer holding the most recent 1024 log lines
public class M2LogBuffer {
    private String[] logLines = new String[1024];
    private int head = 0;
    private int size = 0;

    public void appendLog(ExpressionContext ctx, String message) {
        LegoLog.debug("M2Log", message);

        // Example: after 1030 stored messages, head is 6 and size is 1024, so slot 6 holds the
        // oldest line.
        if (ctx.isMainThreadOnly()) {
            logLines[head] = message;
            head = (head + 1) % 1024;
            if (size < 1024) {
                size++;
            }
        }
    }

    public void dumpLog(ExpressionContext ctx) {
        JsValue logArray = JsValue.newPresizedArrayWithPrototype(size, ctx);
        // Until the ring is full, head equals size and this loop is empty; once it is full, this
        // loop reads head..1023 and the next reads 0..head-1.
        for (int i = head; i < size; i++) {
            logArray.appendFast(new JsValue(logLines[i]));
        }
        for (int i = 0; i < head; ++i) {
            logArray.appendFast(new JsValue(logLines[i]));
        }
        OpDispatcher.pushValue(logArray, ctx);
    }

    public void reset(ExpressionContext ctx) {
        logLines = new String[1024];
        head = 0;
        size = 0;
        OpDispatcher.pushUndefined(ctx);
    }
}
