/*
 * Reports how a component fetch ended. Callers may pass a full FetchEndInfo, but the default
 * reportEndInfo forwards only compId, outcome and error message to report, dropping the result
 * type and both timings unless an implementer overrides it. FetchOutcome is the coarse three-way
 * result, also used as a component's status; FetchResultType is the detailed reason; FetchResult
 * pairs that reason with a message.
 */
package com.valdanor.pinduoduo.arch.vita;

public interface FetchReporter
{
    default void reportEndInfo(FetchEndInfo endInfo){
        report(endInfo.compId, endInfo.result, endInfo.errorMsg);
    }

    void report(String compId, FetchOutcome result, String errorMessage);

    class FetchEndInfo{
        public String compId;
        public FetchOutcome result;
        public String errorMsg;
        public FetchResultType resultType;
        public long fetchToDownloadTime;
        public long downloadTime;

        public FetchEndInfo(String compId, FetchOutcome result, String errorMsg, FetchResultType resultType, long fetchToDownloadTime, long downloadTime) {
            this.compId = compId;
            this.result = result;
            this.errorMsg = errorMsg;
            this.resultType = resultType;
            this.fetchToDownloadTime = fetchToDownloadTime;
            this.downloadTime = downloadTime;
        }

        @Override
        public String toString() {
            // The two strings are quoted, so a null compId prints as compId='null'.
            return "FetchEndInfo{" +
                    "compId='" + compId + '\'' +
                    ", result=" + result +
                    ", errorMsg='" + errorMsg + '\'' +
                    ", resultType=" + resultType +
                    ", fetchToDownloadTime=" + fetchToDownloadTime +
                    ", downloadTime=" + downloadTime +
                    '}';
        }
    }

    enum FetchOutcome{
        NO_UPDATE,
        SUCCESS,
        FAIL
    }

    enum FetchResultType{
        SUCCESS,
        SUCCESS_ADV,
        NO_UPDATE_QPS,
        NO_UPDATE_API,
        EXCEPTION_PROTECTION,
        API_SENT_FAIL,
        APP_BACKGROUND,
        NO_NETWORK,
        API_RESULT_ERROR,
        NO_UPDATE_LOCAL_NULL,
        // download error type
        DOWNLOAD_CALLBACK_ERROR,
        PATCH_FAIL,
        ALL_RETRY_FAIL,
        BLACK_LIST,
        DOWNLOAD_HANDLE_ERROR,
        VERIFY_FAIL,
        DOWNGRADE_ERROR,
        LOCK_WRITE_FAIL,
        HIT_FORBID_MODE,
        // 其他异常
        OTHER_EXCEPTION;
    }

    /**
     * Carried to ProcessCallback.onProcess together with the requested ids and the success flag.
     */
    class FetchResult{
        public FetchResultType resultType;
        public String message;

        public FetchResult(FetchResultType resultType, String message) {
            this.resultType = resultType;
            this.message = message;
        }
    }
}
