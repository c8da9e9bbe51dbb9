package com.valdanor.pinduoduo.arch.vita;

/**
 * <p>Callback to handle fetch component result.</p>
 */
public interface IFetcherListener {

    /**
     * <p>Fetch result invoke for modern version.</p>
     *
     * @param info contain fetch result data.
     */
    default void onFetchEnd(FetchEndInfo info) {
        // Default bridge that forwards only compId, result and errorMsg to the legacy callback, so
        // resultType and both timings are dropped unless an implementer overrides this method.
        onFetchEnd(info.compId, info.result, info.errorMsg);
    }

    /**
     * <p>Fetch result invoke for legacy version.</p>
     *
     * @param compId   plug-id.
     * @param result   {@link UpdateResult}.
     * @param errorMsg when result is fail.
     */
    void onFetchEnd(String compId, UpdateResult result, String errorMsg);

    /**
     * <p>All the component fetch result.</p>
     */
    enum UpdateResult {
        /**
         * No available component update.
         */
        NO_UPDATE,
        /**
         * Component have update and downloading success.
         */
        SUCCESS,
        /**
         * Component update fail.
         */
        FAIL
    }

    /**
     * Detailed reason for a fetch outcome, finer grained than UpdateResult; carried in ResultInfo
     * and FetchEndInfo.
     */
    enum ResultType {
        /**
         * component fetch success.
         */
        SUCCESS,
        /**
         * Has no description, unlike the other constants; its meaning is defined by whichever code
         * produces it.
         */
        SUCCESS_ADV,
        /**
         * no component need update: Qps control.
         */
        NO_UPDATE_QPS,
        /**
         * no component need update: invoke update API fail or result error.
         */
        NO_UPDATE_API,
        /**
         * no component need update: exception Protection.
         */
        EXCEPTION_PROTECTION,
        /**
         * component update fail: API sent fail.
         */
        API_SENT_FAIL,
        /**
         * Send API but ignore result：app in background.
         */
        APP_BACKGROUND,
        /**
         * no component need update: network unavailable.
         */
        NO_NETWORK,
        /**
         * no component need update: API result data parse error.
         */
        API_RESULT_ERROR,
        /**
         * no component need update: not local component available.
         */
        NO_UPDATE_LOCAL_NULL,
        /**
         * component update fail: download patch request error.
         */
        DOWNLOAD_CALLBACK_ERROR,
        /**
         * component update fail: download patch io or patch error.
         */
        PATCH_FAIL,
        /**
         * component update fail: all download url fail.
         */
        ALL_RETRY_FAIL,
        /**
         * component update fail: black list component.
         */
        BLACK_LIST,
        /**
         * component update fail: download handle exception.
         */
        DOWNLOAD_HANDLE_ERROR,
        /**
         * http callback verify file fail.
         */
        VERIFY_FAIL,
        /**
         * component update fail: downgrade error.
         */
        DOWNGRADE_ERROR,
        /**
         * component update fail: lock write error
         */
        LOCK_WRITE_FAIL,
        /**
         * other fail, for reporter.
         */
        OTHER_EXCEPTION
    }

    /**
     * <p>Component fetch result bundle.</p>
     */
    class ResultInfo {
        /**
         * fail reason.
         */
        public ResultType resultType;
        /**
         * exception message.
         */
        public String errorMsg;

        /**
         * The exception parameter is stored as errorMsg.
         */
        public ResultInfo(ResultType resultType, String exception) {
            this.resultType = resultType;
            this.errorMsg = exception;
        }
    }

    /**
     * Full fetch outcome passed to onFetchEnd(FetchEndInfo); the default callback reads only its
     * first three fields.
     */
    class FetchEndInfo {
        /**
         * plugin id.
         */
        public String compId;
        /**
         * fetch component data detail.
         */
        public UpdateResult result;
        /**
         * exception message.
         */
        public String errorMsg;
        /**
         * fail reason.
         */
        public ResultType resultType;
        /**
         * fetch request send to process.
         */
        public long fetchToDownloadTime;
        /**
         * download patch time.
         */
        public long downloadTime;

        public FetchEndInfo(String compId, UpdateResult result, String errorMsg, ResultType resultType, long fetchToDownloadTime, long downloadTime) {
            this.compId = compId;
            this.result = result;
            this.errorMsg = errorMsg;
            this.resultType = resultType;
            this.fetchToDownloadTime = fetchToDownloadTime;
            this.downloadTime = downloadTime;
        }

        @Override
        public String toString() {
            // Puts quotes around compId and errorMsg, so a null prints as 'null'.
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
}
