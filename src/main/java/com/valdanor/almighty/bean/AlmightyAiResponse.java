/*
 * Pairs an AlmightyAiStatus with an optional payload of type T. Both fields are final, so a
 * response never changes once built. fromStatus and fromCode build responses with null data.
 * success and successWithBizCode wrap data under the SUCCESS code.
 */
package com.valdanor.almighty.bean;

/**
 * Public response wrapper class with status and data
 *
 */
public class AlmightyAiResponse<T> {
    protected final AlmightyAiStatus status;
    protected final T data;

    public AlmightyAiResponse(final AlmightyAiStatus status, final T data) {
        this.status = status;
        this.data = data;
    }

    public static <T> AlmightyAiResponse<T> fromStatus(final AlmightyAiStatus status) {
        return new AlmightyAiResponse<>(status, null);
    }

    public static <T> AlmightyAiResponse<T> fromCode(final AlmightyAiCode code) {
        return new AlmightyAiResponse<T>(new AlmightyAiStatus(code), null);
    }

    public static <T> AlmightyAiResponse<T> success(final T data) {
        return new AlmightyAiResponse<>(new AlmightyAiStatus(AlmightyAiCode.SUCCESS), data);
    }

    /**
     * The int goes into the status's bizCode, not its code, which stays SUCCESS. For example,
     * successWithBizCode(x, 7) yields code SUCCESS, bizCode 7, msg null and data x.
     */
    public static <T> AlmightyAiResponse<T> successWithBizCode(final T data, final int code) {
        return new AlmightyAiResponse<>(new AlmightyAiStatus(AlmightyAiCode.SUCCESS, code, null), data);
    }

    public AlmightyAiStatus getStatus() {
        return status;
    }

    public T getData() {
        return data;
    }

    @Override
    public String toString() {
        return "AlmightyAiResponse{" +
                "code=" + status +
                ", data=" + data +
                '}';
    }
}
