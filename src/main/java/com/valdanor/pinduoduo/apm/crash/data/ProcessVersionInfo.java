/*
 * Gson-serializable record of a process name, a type, the app and OS versions, and a note. The
 * SerializedName annotations fix the JSON keys, so renaming the Java fields does not change the
 * output.
 */
package com.valdanor.pinduoduo.apm.crash.data;

import com.google.gson.annotations.SerializedName;

public class ProcessVersionInfo {
    @SerializedName("processName")
    public String processName;
    @SerializedName("type")
    public String type;
    @SerializedName("appVersion")
    public String appVersion;
    @SerializedName("osVersion")
    public String osVersion;

    @SerializedName("note")
    public String note;

    public ProcessVersionInfo(String processName, String type, String appVersion, String osVersion) {
        this.processName = processName;
        this.type = type;
        this.appVersion = appVersion;
        this.osVersion = osVersion;
        // Every new instance starts with its note set to "normal"; callers change it by writing
        // the public field.
        this.note = "normal";
    }
}
