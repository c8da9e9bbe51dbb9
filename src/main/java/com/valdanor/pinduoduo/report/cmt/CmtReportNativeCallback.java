/*
 * Receives report data passed up from native code; CmtReporter holds the one registered instance.
 */
package com.valdanor.pinduoduo.report.cmt;

import java.nio.ByteBuffer;

public interface CmtReportNativeCallback {
    void makeReportDataAndSend(String reportType, ByteBuffer[] bufferArr, int reportTypeInt, long requestId, String request);
}
