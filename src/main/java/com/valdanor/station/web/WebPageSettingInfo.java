/*
 * Plain data holder whose settings are all kept as strings, with no parsing or defaults.
 */
package com.valdanor.station.web;

/**
 * web配置页面js api信息
 */
public class WebPageSettingInfo {
    public String title;
    public String hideBackButton;
    public String statusColor;
    public String fs;
    public String hideBar;
    public String immersiveStatus;
    public String transparent;
    public String forbidHtmlTitle;
}
