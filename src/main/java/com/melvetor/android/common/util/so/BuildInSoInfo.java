/*
 * Describes one built-in so entry: four identity strings (soName, vVersion, md5, version) plus a
 * load status, error text, start time and thread flag. isValid requires all four identity strings
 * to be non-empty. copyWithSet derives a new entry with a new status and error, while equals and
 * hashCode look at identity only.
 */
package com.melvetor.android.common.util.so;

import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.util.ObjectUtil;

class BuildInSoInfo {
    /** so名 */
    public String soName;
    public String vVersion;
    public String md5;
    /** 版本号 */
    public String version;
    /** 当前状态 */
    public int status;
    /* 失败原因 */
    public String errorMsg;
    /* 开始时间 */
    public long doTs;
    /* 是否在线程加载 */
    public boolean loadThread;

    @Override
    public String toString() {
        return "BuildInSoInfo{" +
            "soName='" + soName + '\'' +
            ", vVersion='" + vVersion + '\'' +
            ", md5='" + md5 + '\'' +
            ", version='" + version + '\'' +
            ", status=" + status +
            ", errorMsg='" + errorMsg + '\'' +
            ", doTs=" + doTs +
            ", loadThread=" + loadThread +
            '}';
    }

    /**
     * 校验数据是否可用，基础信息不能为空
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(soName) && !TextUtils.isEmpty(vVersion) && !TextUtils.isEmpty(md5) && !TextUtils.isEmpty(version);
    }

    /**
     * Returns a new object and leaves this one unchanged; doTs is not copied, so the copy holds 0
     * there.
     */
    public BuildInSoInfo copyWithSet(int status, String errorMsg) {
        BuildInSoInfo newInfo = new BuildInSoInfo();
        newInfo.soName = this.soName;
        newInfo.vVersion = this.vVersion;
        newInfo.md5 = this.md5;
        newInfo.version = this.version;
        newInfo.status = status;
        newInfo.errorMsg = errorMsg;
        newInfo.loadThread = this.loadThread;
        return newInfo;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        BuildInSoInfo that = (BuildInSoInfo) o;
        // Only the four identity strings count, so an entry and its copyWithSet result are equal
        // whatever their status, error, doTs or loadThread.
        return ObjectUtil.equal(soName, that.soName) &&
            ObjectUtil.equal(vVersion, that.vVersion) &&
            ObjectUtil.equal(md5, that.md5) &&
            ObjectUtil.equal(version, that.version);
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, which keeps the two consistent.
        return ObjectUtil.hash(soName, vVersion, md5, version);
    }
}
