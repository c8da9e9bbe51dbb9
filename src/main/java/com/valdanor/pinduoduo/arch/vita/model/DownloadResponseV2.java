/*
 * Mutable result record for one download: URL, save path and file name, progress sizes, status,
 * error details, retry count, HTTP response code, total cost and response headers. Every setter
 * returns this, so calls chain, e.g. new
 * DownloadResponseV2().setUrl(u).setStatus(s).setErrorCode(c). Fields start at Java defaults: null
 * for strings and headers, 0 or false otherwise.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import java.io.Serializable;
import java.util.Map;

public class DownloadResponseV2 implements Serializable {
    private String id;
    // 下载链接
    private String url;
    // 文件下载路径
    private String fileSavePath;
    // 文件名字
    private String fileName;
    // 应用侧附加数据
    private String appData;
    // 下载状态
    private int status;
    // 当前下载大小
    private long currentSize;
    // 总大小
    private long totalSize;
    // 文件的上次修改时间
    private long lastModification;
    // 是否断点续传
    private boolean fromBreakpoint;
    // 是否主线程回调
    private boolean isAutoCallbackToUIThread;
    // 错误信息
    private String errorMsg;
    // 错误码
    private int errorCode;
    // 重试次数
    private int retryCount;
    // 响应状态码
    private int responseCode;
    // 总耗时
    private long totalCost;
    // http响应头
    private Map<String, String> headers;

    /**
     * This is the only getter that replaces null, returning "" when id was never set or was set to
     * null.
     */
    public String getId() {
        return id == null ? "" : id;
    }

    /**
     * Stores null as given; only the getter masks it.
     */
    public DownloadResponseV2 setId(final String id) {
        this.id = id;
        return this;
    }

    /**
     * Returns null until setUrl is called; the other string getters behave the same way, unlike
     * getId.
     */
    public String getUrl() {
        return url;
    }

    public DownloadResponseV2 setUrl(final String url) {
        this.url = url;
        return this;
    }

    public String getFileSavePath() {
        return fileSavePath;
    }

    public DownloadResponseV2 setFileSavePath(final String fileSavePath) {
        this.fileSavePath = fileSavePath;
        return this;
    }

    public String getFileName() {
        return fileName;
    }

    public DownloadResponseV2 setFileName(final String fileName) {
        this.fileName = fileName;
        return this;
    }

    public String getAppData() {
        return appData;
    }

    public DownloadResponseV2 setAppData(final String appData) {
        this.appData = appData;
        return this;
    }

    public int getStatus() {
        return status;
    }

    public DownloadResponseV2 setStatus(final int status) {
        this.status = status;
        return this;
    }

    public long getCurrentSize() {
        return currentSize;
    }

    /**
     * Sizes are long, so byte counts above the int limit of about 2.1 billion still fit. The
     * setter does not compare currentSize with totalSize.
     */
    public DownloadResponseV2 setCurrentSize(final long currentSize) {
        this.currentSize = currentSize;
        return this;
    }

    public long getTotalSize() {
        return totalSize;
    }

    public DownloadResponseV2 setTotalSize(final long totalSize) {
        this.totalSize = totalSize;
        return this;
    }

    public long getLastModification() {
        return lastModification;
    }

    public DownloadResponseV2 setLastModification(final long lastModification) {
        this.lastModification = lastModification;
        return this;
    }

    public boolean isFromBreakpoint() {
        return fromBreakpoint;
    }

    public DownloadResponseV2 setFromBreakpoint(final boolean fromBreakpoint) {
        this.fromBreakpoint = fromBreakpoint;
        return this;
    }

    public boolean isAutoCallbackToUIThread() {
        return isAutoCallbackToUIThread;
    }

    public DownloadResponseV2 setAutoCallbackToUIThread(boolean autoCallbackToUIThread) {
        isAutoCallbackToUIThread = autoCallbackToUIThread;
        return this;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public DownloadResponseV2 setErrorMsg(final String errorMsg) {
        this.errorMsg = errorMsg;
        return this;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public DownloadResponseV2 setRetryCount(final int retryCount) {
        this.retryCount = retryCount;
        return this;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public DownloadResponseV2 setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public DownloadResponseV2 setErrorCode(int errorCode) {
        this.errorCode = errorCode;
        return this;
    }

    public long getTotalCost() {
        return totalCost;
    }

    public DownloadResponseV2 setTotalCost(final long totalCost) {
        this.totalCost = totalCost;
        return this;
    }

    /**
     * Returns the stored map itself, not a copy, so changes a caller makes to it show up in this
     * response.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Keeps the caller's map by reference. Serializing this object also serializes that map, so a
     * map implementation that is not Serializable makes writing the response fail with
     * NotSerializableException.
     */
    public DownloadResponseV2 setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }
}
