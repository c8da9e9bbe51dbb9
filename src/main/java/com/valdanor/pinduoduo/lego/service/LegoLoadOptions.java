/*
 * Plain options holder for loading a lego page.
 */
package com.valdanor.pinduoduo.lego.service;

public class LegoLoadOptions {
    private String pageUrl;
    /**
     * The loading, error, retry and JavaScript flags start as true, so a new instance has them on
     * until they are changed.
     */
    private boolean showLoading = true;
    private boolean showError = true;
    private boolean retryEnabled = true;
    private boolean enableJs = true;
    private String templateUrl;
    /**
     * Public field with no accessor, so it is read and written directly; it is false by default.
     */
    public boolean cacheEnabled;

    public boolean isEnableJs() {
        return enableJs;
    }

    public String getTemplateUrl() {
        return templateUrl;
    }

    public String getPageUrl() {
        return pageUrl;
    }

    public void setPageUrl(String pageUrl) {
        this.pageUrl = pageUrl;
    }

    public boolean isShowLoading() {
        return showLoading;
    }

    public void setShowLoading(boolean showLoading) {
        this.showLoading = showLoading;
    }

    public boolean isShowError() {
        return showError;
    }

}
