/*
 * Describes one built-in native library entry. The name, vVersion, md5 and version identify the
 * entry, while status, errorMsg, doTs and loadThread record the outcome of handling it. equals and
 * hashCode use only the four identity fields, so two entries that differ only in status compare
 * equal.
 */
package com.valdanor.pinduoduo.so_loader.so;

import android.text.TextUtils;

import com.valdanor.pinduoduo.basekit.util.ObjectUtil;

class BuildInSoInfo {
    public String soName;
    public String vVersion;
    public String md5;
    public String version;

    public int status;
    public String errorMsg;

    public long doTs;
    public boolean loadThread;

    public BuildInSoInfo copyWithSet(int status, String str) {
        // Copies the identity fields and loadThread, sets the given status and message, and leaves
        // doTs at 0 instead of copying it.
        BuildInSoInfo another = new BuildInSoInfo();
        another.soName = soName;
        another.vVersion = vVersion;
        another.md5 = md5;
        another.version = version;
        another.status = status;
        another.errorMsg = str;
        another.loadThread = loadThread;
        return another;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;

        if (o == null || getClass() != o.getClass())
            return false;

        BuildInSoInfo that = (BuildInSoInfo) o;
        return ObjectUtil.equal(soName, that.soName) &&
                ObjectUtil.equal(vVersion, that.vVersion) &&
                ObjectUtil.equal(md5, that.md5) &&
                ObjectUtil.equal(version, that.version);
    }

    @Override
    public int hashCode() {
        return ObjectUtil.hash(soName, vVersion, md5, version);
    }

    public boolean isValid() {
        // True only when all four identity fields are non-null and non-empty; status and errorMsg
        // are not checked.
        return !(TextUtils.isEmpty(soName) || TextUtils.isEmpty(vVersion) ||
                TextUtils.isEmpty(md5) || TextUtils.isEmpty(version));
    }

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
}
