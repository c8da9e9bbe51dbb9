package com.valdanor.pinduoduo.report.cmt;

import java.nio.ByteBuffer;

public class InterfaceForCmtReportNative {

    private static final String TAG = "CMT.CmtReportNative";

    // for native upload data. please not modify the method name, and not modify the method signature.
    public static void makeReportDataAndSend(String requestUrl, ByteBuffer[] data, int byteSize, long requestIdx, String cmtBizHeader) {
        CmtReportNativeCallback cb = CmtReporter.getCallback();
        if (cb != null) {
            cb.makeReportDataAndSend(requestUrl, data, byteSize, requestIdx, cmtBizHeader);
        }
    }
}
