/*
 * Failure reasons for the config update and storage path, each carrying a fixed integer code.
 */
package com.valdanor.pinduoduo.arch.config.exception;

public enum ErrorCode {
    /**
     * Codes run from 1 to 29 in declaration order, one more than each ordinal. The explicit
     * numbers, not the ordinals, are what the code field holds.
     */
    CheckUpdateFailure(1),
    DownloadFailure(2),
    SignVerifyFailure(3),
    DecryptFailure(4),
    DeCompressFailure(5),
    PatchFailure(6),
    Md5VerifyFailure(7),
    SaveToLocalFailure(8),
    NotReadyForDiff(9),
    WaitForInitFailure(10),
    ProcessFetcherTaskException(11),
    GateWayRequestException(12),
    MonicaProcessException(13),
    InitError(14),
    BackupParseError(15),
    MmkvStoreError(16),
    ConfigMMKVError(17),
    ColdStartNoCheckError(18),
    UpdateExceptionError(19),
    ExpParseFailed(20),
    GetConfigKVFailed(21),
    GetAbException(22),
    MMKVStoreVerErr(23),
    ConfigNotMeetAppVersion(24),
    EncryptDataNUll(25),
    LoadDataError(26),
    GetSecretKeyFail(27),
    SaveInfoToMMKVFail(28),
    FindUselessFiles(29)
    ;
    public int code;

    ErrorCode(int code) { this.code = code; }
}
