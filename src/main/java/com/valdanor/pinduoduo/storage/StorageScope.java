/*
 * Lists the business scopes, each holding the subdirectory name that DefaultStorageApi appends
 * under the files, cache or data directory. Changing a value changes where that scope's files are
 * looked up, so data stored under the old name would no longer be found.
 */
package com.valdanor.pinduoduo.storage;

/**
 * 业务范围，value 作为子目录名
 */
public enum StorageScope {
    GOODS("goods"),
    SHARE("share"),
    TIMELINE("timeline"),
    LIVE("live"),
    PROFILE("profile"),
    COMMENT("comment"),
    PICTURE_EDIT("picture_edit"),
    EFFECT("effect"),
    VIDEO_COMPRESS_TEMP("video_compress_temp"),
    WALLET("wallet"),
    VOICE_SEARCH("voice_search"),
    IMAGE_SEARCH("image_search"),
    SEARCH("search"),
    LOCATION("location"),
    APP_ALBUM("app_album"),
    SAVE_IMAGE("save_image"),
    GLIDE("glide"),
    APP_NOTIFICATION_DYNAMIC_PAINTER("app_notification_dynamic_painter"),
    SHARE_COMMENT("share_comment"),
    CHAT("chat"),
    SCREEN("screen"),
    FACE_ANTI_SPOOFING("face_anti_spoofing"),
    OPERATION("operation"),
    HOME("home"),
    SAFE_MODE("safe_mode"),
    VITA("vita"),
    /**
     * Directory names need not match constant names: this one is app_webview, WEBVIEW_CACHE keeps
     * camel case, and DATA_BASES maps to databases.
     */
    SYS_WEB("app_webview"),
    NETWORK("network"),
    CS("cs"),
    STARTUP("startup"),
    XLOG("xlog"),
    ALMIGHTY("almighty"),
    CMT("cmt"),
    DYNAMIC_SO("dynamic_so"),
    APM("apm"),
    WEBVIEW_CACHE("webviewCache"),
    WEB("web"),
    COMMENT_CAMERA("comment_camera"),
    BASIC_SUPPORT("basic_support"),
    UPGRADE("upgrade"),
    DATA_BASES("databases"),
    MMKV("mmkv"),
    SENSITIVE_API_TEST("sensitive_api_test");
    private String value;

    StorageScope(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
