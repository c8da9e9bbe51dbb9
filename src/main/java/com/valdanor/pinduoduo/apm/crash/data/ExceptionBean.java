/*
 * Holds every field of one captured exception report as a Serializable bean that is filled through
 * setters and read through getters. The fields cover identity and type, exception text and stacks,
 * the crashing process and thread, timings, version data, memory and storage figures, logs, user
 * and app-state flags, and a string map of extra data. The two thread lists are kept as JSON text
 * rather than as JSONArray objects. Their setters serialize the array when called, and their
 * getters parse the text again on every call.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import android.text.TextUtils;

import com.valdanor.pinduoduo.apm.common.Log2;

import java.io.Serializable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * 异常数据类
 */
public class ExceptionBean implements Serializable {
    private String id;
    private int crashType;
    private String exceptionName;
    private String exceptionInfo;
    private String crashStacks;
    private String crashProcessName;
    private String crashThreadName;
    private long crashThreadId;
    private long crashTime;
    private long liveTime;
    private String appVersion;
    private String detailVersionCode;
    private String internalNo;
    /**
     * The memory and storage figures are floats in whatever unit the caller passes to the setters;
     * this class does no conversion.
     */
    private float availMemory;
    private float totalMemory;
    private float availableInternalStorageSize;
    private float fsdCardFreeSize;
    private String logcat;
    private String channel;
    private int pid;
    private String processMemoryInfo;
    private String pageLog;
    private boolean isAppForeground;
    private boolean userActionSign;
    private boolean isAppStartByUser;
    private String userId;
    /**
     * The map is stored by reference exactly as given, so later changes the caller makes to it
     * show up here.
     */
    private Map<String, String> extraInfo;
    private String subType;
    /**
     * Holds JSON text of a thread array. It is "" when the setter received null and null when the
     * setter was never called.
     */
    private String threadBases;
    private String allThreadNameAndPriority;

    /**
     * Returns a new empty array when the stored text is null or empty, meaning never set or set
     * with null. Otherwise it returns a freshly parsed array, or null with the error logged if the
     * text is not valid JSON. Callers must treat that null separately from an empty result.
     * Because each call parses again, edits to the returned array never change the bean.
     */
    public JSONArray getAllThreadNameAndPriority() {
        if (TextUtils.isEmpty(allThreadNameAndPriority)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(allThreadNameAndPriority);
        } catch (JSONException e) {
            Log2.error("Papm.ExceptionBean", "getAllThreadNameAndPriority format error.", e);
        }
        return null;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public float getAvailMemory() {
        return availMemory;
    }

    public float getAvailableInternalStorageSize() {
        return availableInternalStorageSize;
    }

    public String getChannel() {
        return channel;
    }

    public String getCrashProcessName() {
        return crashProcessName;
    }

    public String getCrashStacks() {
        return crashStacks;
    }

    public long getCrashThreadId() {
        return crashThreadId;
    }

    public String getCrashThreadName() {
        return crashThreadName;
    }

    public long getCrashTime() {
        return crashTime;
    }

    public int getCrashType() {
        return crashType;
    }

    public String getDetailVersionCode() {
        return detailVersionCode;
    }

    public String getExceptionInfo() {
        return exceptionInfo;
    }

    public String getExceptionName() {
        return exceptionName;
    }

    public Map<String, String> getExtraInfo() {
        return extraInfo;
    }

    public String getId() {
        return id;
    }

    public String getInternalNo() {
        return internalNo;
    }

    public long getLiveTime() {
        return liveTime;
    }

    public String getLogcat() {
        return logcat;
    }

    public String getPageLog() {
        return pageLog;
    }

    public int getPid() {
        return pid;
    }

    public String getProcessMemoryInfo() {
        return processMemoryInfo;
    }

    /**
     * Backed by the field fsdCardFreeSize.
     */
    public float getSdCardFreeSize() {
        return fsdCardFreeSize;
    }

    public String getSubType() {
        return subType;
    }

    /**
     * Same contract as getAllThreadNameAndPriority: an empty array for null or empty text, the
     * parsed array otherwise, and null after a parse failure.
     */
    public JSONArray getThreadBases() {
        if (TextUtils.isEmpty(threadBases)) {
            return new JSONArray();
        }
        try {
            return new JSONArray(threadBases);
        } catch (JSONException e) {
            Log2.error("Papm.ExceptionBean", "getThreadBases format fail.", e);
        }
        return null;
    }

    public float getTotalMemory() {
        return totalMemory;
    }

    public boolean getUserActionSign() {
        return userActionSign;
    }

    public String getUserId() {
        return userId;
    }

    public boolean isAppForeground() {
        return isAppForeground;
    }

    public boolean isAppStartByUser() {
        return isAppStartByUser;
    }

    /**
     * A null argument is stored as "", so the getter later yields an empty array rather than null.
     * The array is captured as its text at this moment; for example, an array holding 1 and 2 is
     * kept as "[1,2]", and later edits to the passed array are not seen.
     */
    public void setAllThreadNameAndPriority(JSONArray allThreadNameAndPriority) {
        this.allThreadNameAndPriority = null == allThreadNameAndPriority ? "" : allThreadNameAndPriority.toString();
    }

    public void setAppForeground(boolean appForeground) {
        isAppForeground = appForeground;
    }

    public void setAppStartByUser(boolean appStartByUser) {
        isAppStartByUser = appStartByUser;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public void setAvailMemory(float availMemory) {
        this.availMemory = availMemory;
    }

    public void setAvailableInternalStorageSize(float availableInternalStorageSize) {
        this.availableInternalStorageSize = availableInternalStorageSize;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setCrashProcessName(String crashProcessName) {
        this.crashProcessName = crashProcessName;
    }

    public void setCrashStacks(String crashStacks) {
        this.crashStacks = crashStacks;
    }

    public void setCrashThreadId(long crashThreadId) {
        this.crashThreadId = crashThreadId;
    }

    public void setCrashThreadName(String crashThreadName) {
        this.crashThreadName = crashThreadName;
    }

    public void setCrashTime(long crashTime) {
        this.crashTime = crashTime;
    }

    public void setCrashType(int crashType) {
        this.crashType = crashType;
    }

    public void setDetailVersionCode(String detailVersionCode) {
        this.detailVersionCode = detailVersionCode;
    }

    public void setExceptionInfo(String exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public void setExceptionName(String exceptionName) {
        this.exceptionName = exceptionName;
    }

    public void setExtraInfo(Map<String, String> extraInfo) {
        this.extraInfo = extraInfo;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setInternalNo(String internalNo) {
        this.internalNo = internalNo;
    }

    public void setLiveTime(long liveTime) {
        this.liveTime = liveTime;
    }

    public void setLogcat(String logcat) {
        this.logcat = logcat;
    }

    public void setPageLog(String pageLog) {
        this.pageLog = pageLog;
    }

    public void setPid(int pid) {
        this.pid = pid;
    }

    public void setProcessMemoryInfo(String processMemoryInfo) {
        this.processMemoryInfo = processMemoryInfo;
    }

    /**
     * Writes the field fsdCardFreeSize, which getSdCardFreeSize reads.
     */
    public void setSdCardFreeSize(float fsdCardFreeSize) {
        this.fsdCardFreeSize = fsdCardFreeSize;
    }

    public void setSubType(String subType) {
        this.subType = subType;
    }

    /**
     * Follows the same null-to-"" rule and snapshot behaviour as setAllThreadNameAndPriority.
     */
    public void setThreadBases(JSONArray threadBases) {
        this.threadBases = null == threadBases ? "" : threadBases.toString();
    }

    public void setTotalMemory(float totalMemory) {
        this.totalMemory = totalMemory;
    }

    public void setUserActionSign(boolean userActionSign) {
        this.userActionSign = userActionSign;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * Lists only the identity, type, exception text, stacks, process and thread, times, version
     * fields and the three flags. Memory figures, logs, channel, pid, user id, the extra map and
     * both thread JSON strings are left out, so the output cannot serve to compare or rebuild
     * whole beans.
     */
    @Override
    public String toString() {
        return "ExceptionBean{" +
                "id='" + id + '\'' +
                ", crashType=" + crashType +
                ", exceptionName='" + exceptionName + '\'' +
                ", exceptionInfo='" + exceptionInfo + '\'' +
                ", crashStacks='" + crashStacks + '\'' +
                ", crashProcessName='" + crashProcessName + '\'' +
                ", crashThreadName='" + crashThreadName + '\'' +
                ", crashThreadId=" + crashThreadId +
                ", crashTime=" + crashTime +
                ", liveTime=" + liveTime +
                ", appVersion='" + appVersion + '\'' +
                ", detailVersionCode='" + detailVersionCode + '\'' +
                ", internalNo='" + internalNo + '\'' +
                ", isAppStartByUser=" + isAppStartByUser +
                ", userActionSign=" + userActionSign +
                ", isAppForeground=" + isAppForeground +
                '}';
    }
}
