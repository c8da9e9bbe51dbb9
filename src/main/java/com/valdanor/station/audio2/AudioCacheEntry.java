/*
 * Gson-serialized record of one cached audio download: its local file path, when it was last used,
 * and whether the download finished.
 */
package com.valdanor.station.audio2;

import com.google.gson.annotations.SerializedName;

public class AudioCacheEntry {
    @SerializedName("filePath")
    public String filePath;

    @SerializedName("lastUseTime")
    public long lastUseTime;

    @SerializedName("downloadSuccess")
    public boolean downloadSuccess;

    @Override
    public String toString() {
        return "{ filePath: " + filePath + ", lastUseTime: " + lastUseTime + ", downloadSuccess: " + downloadSuccess + " }";
    }
}
