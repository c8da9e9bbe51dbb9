/*
 * Read-only record of a client's name, version, path and update time. It has no setters or
 * constructor arguments.
 */
package com.valdanor.almighty.client.info;

public class ClientInfo {

    private String name;

    private String version;

    private String path;

    private long updateTime;

    public String getName() {
        return name;
    }

    public String getVersion() {
        return version;
    }

    public String getPath() {
        return path;
    }

    public long getUpdateTime() {
        return updateTime;
    }

}
