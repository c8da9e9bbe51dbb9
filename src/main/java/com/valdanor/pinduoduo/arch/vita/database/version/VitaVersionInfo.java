/*
 * A row of component id, version, install time and operator, built either from raw values or from
 * a LocalComponentInfo. Both constructors replace a non-positive time with the current clock.
 */
package com.valdanor.pinduoduo.arch.vita.database.version;

import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;

public class VitaVersionInfo {

    public long id;

    // 组件Id
    public String compId;

    // 当前版本号
    public String version;

    // 安装时间
    public long time = -1;

    public String operator;

    public VitaVersionInfo(long id, String compId, String version, long time, String operator) {
        this.id = id;
        this.compId = compId;
        this.version = version;
        // Example: a time of 0 or -1 becomes System.currentTimeMillis(), so a row loaded with time
        // 0 takes the load moment.
        this.time = time <= 0 ? System.currentTimeMillis() : time;
        this.operator = operator;
    }

    /**
     * id stays at its default 0, which the Room insert turns into NULL.
     */
    public VitaVersionInfo(LocalComponentInfo componentInfo, String operator) {
        this.compId = componentInfo.getCompId();
        this.version = componentInfo.getCompVersion();
        this.time = componentInfo.getInstallTime() > 0 ? componentInfo.getInstallTime() : System.currentTimeMillis();
        this.operator = operator;
    }
}
