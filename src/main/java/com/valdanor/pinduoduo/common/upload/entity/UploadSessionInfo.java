/*
 * Mutable state of one upload session: the upload host, the signature id and its time, whether
 * parts go in parallel, the file's size and last-modified time, the set of part numbers and a part
 * count. Every field starts at an empty or zero value and changes only through plain setters.
 * toString lists every field on one semicolon-separated line for logging.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class UploadSessionInfo {
    private String uploadHost = "";
    private String signId = "";
    private long signTime = 0;
    private boolean parallel = false;
    private long fileSize = 0;
    private long lastModified = 0;
    /**
     * CopyOnWriteArraySet lets threads add part numbers while another thread iterates, without
     * ConcurrentModificationException. Duplicate numbers are dropped, so each part appears at most
     * once.
     */
    private Set<Integer> partSet = new CopyOnWriteArraySet<>();
    private int partNum = 0;

    public UploadSessionInfo() {
    }

    public long getSignTime() {
        return signTime;
    }

    public void setSignTime(long signTime) {
        this.signTime = signTime;
    }

    public long getLastModified() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isParallel() {
        return parallel;
    }

    public void setParallel(boolean parallel) {
        this.parallel = parallel;
    }

    /**
     * The given set replaces the default by reference, so it is only thread-safe if the caller's
     * set is. A null set makes toString throw.
     */
    public void setPartSet(Set<Integer> partSet) {
        this.partSet = partSet;
    }

    public Set<Integer> getPartSet() {
        return partSet;
    }

    public int getPartNum() {
        return partNum;
    }

    public void setPartNum(int partNum) {
        this.partNum = partNum;
    }

    public String getSignId() {
        return signId;
    }

    public void setSignId(String signId) {
        this.signId = signId;
    }

    public String getUploadHost() {
        return uploadHost;
    }

    public void setUploadHost(String uploadHost) {
        this.uploadHost = uploadHost;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        StringBuilder resultBuilder = new StringBuilder();
        resultBuilder.append("isParallel:").append(parallel)
                .append(";partSet:").append(partSet.toString())
                .append(";partNum:").append(partNum)
                .append(";signId:").append(signId)
                .append(";uploadHost:").append(uploadHost)
                .append(";fileSize:").append(fileSize)
                .append(";lastModified:").append(lastModified)
                .append(";signTime:").append(signTime);
        return resultBuilder.toString();
    }
}
