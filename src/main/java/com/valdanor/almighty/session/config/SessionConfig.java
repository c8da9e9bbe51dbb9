/*
 * Holds one session configuration read by Gson, with the SerializedName keys mapping the JSON
 * fields id, type, version and output onto the private fields. Only id and version have setters,
 * so type and output can only come from parsing.
 */
package com.valdanor.almighty.session.config;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SessionConfig {

    @SerializedName("id")
    private String id;

    @SerializedName("type")
    private String type;

    /**
     * Stays 0 when the JSON has no version key.
     */
    @SerializedName("version")
    private int version;

    @SerializedName("output")
    private List<String> output;


    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getType() {
        return type;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public List<String> getOutput() {
        return output;
    }

    @Override
    public String toString() {
        return "SessionConfigBean{" +
                "id='" + id + '\'' +
                ", type=" + type +
                ", version=" + version +
                ", output=" + output +
                '}';
    }
}
