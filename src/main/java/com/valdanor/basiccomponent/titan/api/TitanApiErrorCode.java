/*
 * Lists the integer codes TitanApiCall deals with: HTTP statuses 200 and 302, raw codes reported
 * by the service, and 900xx to 91000 codes produced by the precheck mapping. The static helpers
 * classify a raw int from the service. TitanApiCall uses them to decide retry, big-body failure,
 * fast-reject marking and redirect retry. Each helper compares against a single constant, except
 * errorCodeCanRetry, which checks two.
 */
package com.valdanor.basiccomponent.titan.api;

/**
 * Titan定义错误码
 */
public enum TitanApiErrorCode {
    TITAN_SUCCESS(0),
    TITAN_HTTP_STATUS_CODE_200(200),
    TITAN_HTTP_STATUS_CODE_302(302),

    TITAN_GLB_RESP_ERROR(752),

    TITAN_FAST_REJECT_BY_SERVER(810),
    TITAN_CANNOT_RETRY_USE_LONGLINK(813),

    // api调用预检失败相关
    TTIAN_DISABLE_BY_LOCAL(90001),
    TITAN_DISABLE_BY_SERVER(90002),
    TITAN_UNSUPPORT_HOST(90003),
    TITAN_NOT_CONNECTED(90004),
    TITAN_NOT_FOUND_API(90005),
    TITAN_FAILED_TOO_MUCH_ON_THIS_API(90006),
    TITAN_INVALID_URL(90007),
    TITAN_API_HIT_BLACKLIST(90008),
    TITAN_API_NEED_AUTH(90009),
    TITAN_API_ABKEY_MISMATCH(90010),
    TITAN_API_APP_VERSION_MISTMATCH(90011),

    //新增api调用的错误码
    TITAN_UNRECONGNIZED_EXCEPTION(90100),
    TITAN_INVALID_REQ_PARAM(90101),
    TITAN_SERVICE_NOT_READY(90102),
    TITAN_SERVICE_REMOTE_EXCEPTION(90103),
    TITAN_API_DEBUG_DISABLE(90104),

    TITAN_API_TITAN_HAS_NOT_INIT(90105),
    TITAN_API_TITAN_ANR_TIMEOUT(90106),
    TITAN_API_BIG_BODY(90107),

    TITAN_API_HIT_FAST_REJECT(90810),

    TITAN_INTERNAL_EXCEPTION(91000);

    /**
     * The int that callbacks receive; callers compare against it through getValue.
     */
    private int value;

    TitanApiErrorCode(int value) {
        this.value = value;
    }

    /**
     * Returns true for every code except 752 and 813, so 0, unknown codes and the 900xx precheck
     * codes all count as retryable here.
     */
    public static boolean errorCodeCanRetry(int error) {
        boolean ret = true;

        if (error == TITAN_GLB_RESP_ERROR.getValue()
                || error == TITAN_CANNOT_RETRY_USE_LONGLINK.getValue()) {
            ret = false;
        }

        return ret;
    }

    public static boolean isBigBodyErrorCode(int errorCode) {
        return errorCode == TITAN_API_BIG_BODY.getValue();
    }

    public static boolean isFastRejectErrorCode(int errorCode) {
        return errorCode == TITAN_FAST_REJECT_BY_SERVER.getValue();
    }

    /**
     * TitanApiCall applies this to the response's HTTP status, not to the service code, so only
     * 302 makes a received response retryable.
     */
    public static boolean isRedirectErrorCode(int errorCode) {
        return errorCode == TITAN_HTTP_STATUS_CODE_302.getValue();
    }

    public int getValue() {
        return value;
    }
}
