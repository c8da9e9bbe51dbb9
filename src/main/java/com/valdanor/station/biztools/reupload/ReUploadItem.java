/*
 * Serializable record of one queued re-upload: owner uid, type code used to pick the executor,
 * JSON payload, and the creation time used to compute the remaining upload delay.
 */
package com.valdanor.station.biztools.reupload;

import com.valdanor.pinduoduo.basekit.util.TimeStamp;

import java.io.Serializable;

public class ReUploadItem implements Serializable {
    public static final int UPLOAD_TYPE_POP = 1;
    public static final int UPLOAD_TYPE_PUSH = 2;

    public String uid;
    /**
     * 1: pop
     * 2: push
     */
    public int type;
    public String json;
    public long timeStamp;

    public ReUploadItem(String uid, int type, String json) {
        this.uid = uid;
        this.type = type;
        this.json = json;
        this.timeStamp = TimeStamp.getRealLocalTimeV2();
    }
}
