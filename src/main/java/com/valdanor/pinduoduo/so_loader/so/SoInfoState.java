/*
 * Holds one native library's state as a mutable bean with plain accessors: two names, type codes,
 * a flag, a load status, an error code, a file size and version strings.
 */
package com.valdanor.pinduoduo.so_loader.so;

public class SoInfoState {
    private String name;
    private int type;
    private boolean flag;
    private String soName;
    private int loadStatus;
    private int errorCode;
    private int soType;
    private long fileSize;
    private String version;
    private String virtualVersion;
    private String compatVersion;
    private String uniqueName;


    public SoInfoState() {
    }

    /**
     * Returns an empty string instead of null, as getSoName does; the other string getters return
     * the field as stored.
     */
    public String getName() {
        return name == null ? "" : name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public boolean isFlag() {
        return flag;
    }

    public void setFlag(boolean flag) {
        this.flag = flag;
    }

    public String getSoName() {
        return soName == null ? "" : soName;
    }

    public void setSoName(String soName) {
        this.soName = soName;
    }

    public int getLoadStatus() {
        return loadStatus;
    }

    public void setLoadStatus(int loadStatus) {
        this.loadStatus = loadStatus;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getSoType() {
        return soType;
    }

    public void setSoType(int soType) {
        this.soType = soType;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getVersion() {
        return version;
    }

    /**
     * The argument is stored in version, the field that getVersion returns.
     */
    public void setVersion(String commonVersion) {
        version = commonVersion;
    }

    public String getVirtualVersion() {
        return virtualVersion;
    }

    public void setVirtualVersion(String virtualVersion) {
        this.virtualVersion = virtualVersion;
    }

    public void setCompatVersion(String compatVersion) {
        this.compatVersion = compatVersion;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    public void setUniqueName(String uniqueName) {
        this.uniqueName = uniqueName;
    }
}
