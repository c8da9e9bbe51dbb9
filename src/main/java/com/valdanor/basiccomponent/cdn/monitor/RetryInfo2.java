/*
 * Records one retry step of a load for the completion report: its type, fetch type, URL, cost,
 * count and error. getRetryUrl hands out only the host. At construction each instance takes a
 * serial number from a process-wide atomic counter, and compareTo orders instances by that
 * creation order. toString prints every field, including the full stored URL.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import com.valdanor.basiccomponent.cdn.util.UrlUtil;

import java.util.concurrent.atomic.AtomicLong;

/**
 * 重试参数
 */
public class RetryInfo2 implements Comparable {
    /**
     * Shared by all instances and threads; getAndIncrement gives each new object a distinct
     * number, starting at 0.
     */
    private static final AtomicLong idGenerator = new AtomicLong(0L);
    private final long serialNo;

    /**
     * 重试类型
     */
    private String retryType;

    /**
     * 用于区分真实请求类型，识别最后的fetchType
     */
    public String fetchType;
    /**
     * 重试URI
     */
    private String retryUrl;
    /**
     * 花费时间
     */
    private long costTime;

    /**
     * 重试次数
     */
    private int retryTimes;

    /**
     * 错误描述
     */
    private String exceptionDesc;

    /**
     * 错误码
     */
    private int exceptionCode;

    public RetryInfo2() {
        serialNo = idGenerator.getAndIncrement();
    }

    public String getRetryType() {
        return retryType;
    }

    public void setRetryType(String mRetryType) {
        this.retryType = mRetryType;
    }

    @Override
    public int compareTo(Object o) {
        // Casts its argument, so comparing with an object that is not a RetryInfo2 throws
        // ClassCastException.
        return compareById((RetryInfo2) o);
    }

    public String getFetchType() {
        return fetchType;
    }

    public void setFetchType(String fetchType) {
        this.fetchType = fetchType;
    }

    public String getRetryUrl() {
        // Returns only the host of the stored URL; the full value remains visible through
        // toString.
        return UrlUtil.getHost(retryUrl);
    }

    public void setRetryUrl(String mRetryUrl) {
        this.retryUrl = mRetryUrl;
    }

    public long getCostTime() {
        return costTime;
    }

    public void setCostTime(long mCostTime) {
        this.costTime = mCostTime;
    }

    /**
     * retryTimes has no getter, so it is only seen through toString.
     */
    public void setRetryTimes(int mRetryTimes) {
        this.retryTimes = mRetryTimes;
    }

    public String getExceptionDesc() {
        return exceptionDesc;
    }

    public void setExceptionDesc(String mExceptionDesc) {
        this.exceptionDesc = mExceptionDesc;
    }

    public int getExceptionCode() {
        return exceptionCode;
    }

    public void setExceptionCode(int mExceptionCode) {
        this.exceptionCode = mExceptionCode;
    }

    public int compareById(RetryInfo2 o) {


        // A null argument compares as equal instead of throwing.
        if (o == null) {
            return 0;
        }

        // The difference of the two serial numbers, cast to int, puts earlier-created records
        // first; for example, serials 3 and 5 give -2.
        return (int) (this.serialNo - o.serialNo);
    }

    @Override
    public String toString() {
        StringBuilder paramsBuilder = new StringBuilder();
        paramsBuilder.append("RetryParams").append ('{')
                .append("id=")
                .append(serialNo)
                .append(", retryType=")
                .append('\'')
                .append(retryType)
                .append('\'')
                .append(", fetchType=")
                .append('\'')
                .append(fetchType)
                .append('\'')
                .append(", retryUrl=")
                .append('\'')
                .append(retryUrl)
                .append('\'')
                .append(", costTime=")
                .append(costTime)
                .append(", retryTimes=")
                .append(retryTimes)
                .append(", exceptionDesc=")
                .append('\'')
                .append(exceptionDesc)
                .append('\'')
                .append(", exceptionCode=")
                .append(exceptionCode)
                .append('}');

        return paramsBuilder.toString();
    }
}
