/*
 * Read-only holder for a page URL, a page sn and a refer page sn, which PowerSdk copies into a
 * string map. The class has only getters and never assigns the fields itself.
 */
package com.valdanor.pinduoduo.power.base.config;

/**
 * 当前页面页面信息
 */
public class ReferPageInfo {
    /**
     * 当前页面的url连接
     */
    private String lastPageUrl;
    /**
     * 当前页面的页面sn
     */
    private String lastPageSn;
    /**
     * 当前页面的refer页面页面sn
     */
    private String referPageSn;

    public String getLastPageUrl() {
        return lastPageUrl;
    }

    public String getLastPageSn() {
        return lastPageSn;
    }

    public String getReferPageSn() {
        return referPageSn;
    }
}
