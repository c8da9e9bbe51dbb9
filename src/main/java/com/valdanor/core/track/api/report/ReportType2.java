package com.valdanor.core.track.api.report;

/**
 * Each type carries a group, a unique code and an upload path; types in the same group share the
 * same path.
 */
public enum ReportType2 {
    /**
     * API access report
     */
    API_REPORT(1, 100, "/api/pmm/api"),
    /**
     * App page monitoring reports
     */
    APP_PAGE_REPORT(2, 200, "/api/pmm/page"),
    /**
     * H5 page monitoring report
     */
    WEB_PAGE_REPORT(2, 201, "/api/pmm/page"),
    /**
     * Image resource monitoring report
     */
    IMAGE_RESOURCE_REPORT(3, 300, "/api/pmm/static"),
    /**
     * File resource monitoring report
     */
    FILE_RESOURCE_REPORT(3, 301, "/api/pmm/static"),
    /**
     * Video resource monitoring report
     */
    VIDEO_RESOURCE_REPORT(3, 302, "/api/pmm/static"),
    /**
     * Custom monitoring reports
     */
    CUSTOM_REPORT(4, 400, "/api/pmm/defined"),
    /**
     * API error report
     */
    API_ERROR_REPORT(5, 500, "/api/pmm/front_err"),
    /**
     * Resource error report
     */
    RESOURCE_ERROR_REPORT(5, 501, "/api/pmm/front_err"),

    /**
     * 自定义的错误上报
     */
    CUSTOM_ERROR_REPORT(5, 502, "/api/pmm/front_err"),

    /**
     * 标准化日志
     */
    FRONT_LOG_REPORT(6, 600, "/api/pmm/front_log");


    private final int group;

    private final int code;
    private final String path;

    /**
     * The constructor stores the values as given; group, code and path never change after
     * creation.
     */
    ReportType2(int g, int c, String path) {
        this.group = g;
        this.code = c;
        this.path = path;
    }

    public int getGroup() {
        return group;
    }

    public int getCode() {
        return code;
    }

    public String getPath() {
        return path;
    }
}
