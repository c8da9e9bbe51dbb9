/*
 * Lists the failure kinds of the config update flow, each with a fixed integer code. Callers
 * report the code field, as MTrigger does with CheckUpdateFailure when a signature check fails.
 */
package com.valdanor.pinduoduo.arch.config.mango.exception;

public enum ErrorCode {
    CheckUpdateFailure(1), DownloadFailure(2), SignVerifyFailure(3), DecryptFailure(4),
    DeCompressFailure(5), PatchFailure(6), Md5VerifyFailure(7), SaveToLocalFailure(8),
    NotReadyForDiff(9), WaitForInitFailure(10), ProcessFetcherTaskException(11), GateWayRequestException(12),
    MonicaProcessException(13), InitError(14), PresetParseError(15), MmkvStoreError(16),
    ConfigMMKVError(17), ColdStartNoCheckError(18), UpdateExceptionError(19), ExpParseFailed(20),
    GetConfigKVFailed(21), GetAbException(22), MMKVStoreVerErr(23), ConfigNotMeetAppVersion(24);

    ErrorCode(int code) {
        this.code = code;
    }

    /**
     * Public and mutable. The constructor stores the number written beside each constant, so
     * SignVerifyFailure holds 3.
     */
    public int code;
}
