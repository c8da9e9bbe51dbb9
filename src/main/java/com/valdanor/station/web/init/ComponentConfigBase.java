/*
 * Plain holder for a component's id, vita name and enabled flag, filled in by subclasses through
 * the setters.
 */
package com.valdanor.station.web.init;

/**
 * 组件配置：组件id、vita名称及是否启用
 */
public abstract class ComponentConfigBase {
    private String componentId;
    private String vitaName;
    /**
     * Protected so subclasses can read it; there is no getter.
     */
    protected boolean flatEnabled;

    public void setComponentId(String componentId) {
        this.componentId = componentId;
    }

    public void setVitaName(String vitaName) {
        this.vitaName = vitaName;
    }

    public String getComponentId() {
        return this.componentId;
    }

    public String getVitaName() {
        return this.vitaName;
    }

    public void setFlatEnabled(boolean b) {
        this.flatEnabled = b;
    }
}
