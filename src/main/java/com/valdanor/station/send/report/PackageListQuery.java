package com.valdanor.station.send.report;

import com.android.efix.EfixPatchProxy;

/**
 * 寄件列表请求上报数据，由 SendReporter.reportSendPackageList 消费
 */
public class PackageListQuery {
    /** 页码 */
    public String pageNo;
    /** 请求类型 */
    public String postType;
    /** 是否仅查任务 */
    public boolean onlyQueryTask;
    /** 目标员工 id */
    public String targetEmpId;
    /** 任务状态字段 */
    public String taskStatusField;
    /** 是否加载更多 */
    public boolean isLoadMore;
    /** 是否有下一页 */
    public boolean hasNextPage;
    /** 全部任务数 */
    public long totalTaskNum;
    /** 首页任务数 */
    public long homeTaskNum;
    /** 寄件任务数 */
    public long postTaskNum;
    /** 任务列表数量 */
    public long taskListCount;
    /** 当前列表显示数量 */
    public long currentListCount;
    /** 是否为空 */
    public boolean isEmpty;

    /**
     * 触发来源
     *
     * default "other"
     */
    public String source;
    /**
     * 是否来自详情页，上报后复位
     * default false
     */
    public boolean isFromDetail;
    /**
     * 是否在后台，上报后复位
     * default false
     */
    public boolean isBackground;

    public PackageListQuery() {
        if (EfixPatchProxy.proxyInstance(this, 2619).handled) {
            return;
        }
        // Default used when the caller sets no trigger source; the reporter also maps a null
        // source to "other" before sending.
        source = "other";
        // Both flags start false and are cleared again by SendReporter.reportSendPackageList right
        // after each report, so they describe only the next request.
        isFromDetail = false;
        isBackground = false;
    }
}
