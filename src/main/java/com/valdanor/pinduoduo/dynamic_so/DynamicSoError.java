package com.valdanor.pinduoduo.dynamic_so;

/**
 * Codes group by stage: 1xxx timeout, 2xxx unzip, 3xxx fetch, 4xxx load, 5xxx component, 6000 name
 * check.
 */
public enum DynamicSoError {
    /* 未知错误 */
    UNKNOWN(0, "unknown"),
    /* 加载超时 */
    TIME_OUT(1000, "load time out"),

    /* 解压文件出现异常 */
    UNZIP_FAIL(2000, "unzip fail"),
    /* 解压失败权限不足 */
    UNZIP_PERMISSION_FAIL(2001, "unzip fail permission"),
    /* 解压失败空间不足 */
    UNZIP_NO_SPACE_FAIL(2002, "unzip fail no space"),

    /* 拉取so失败 */
    FETCH_FAIL(3000, "fetch fail"),
    /* fetch 中异常保护 */
    FETCH_PROTECTION_FAIL(3004, "fetch fail exception protection"),
    /* fetch 出现在后台情况 */
    FETCH_BACKGROUND_FAIL(3006, "fetch fail background"),
    /* fetch 失败无网络 */
    FETCH_NO_NETWORK_FAIL(3007,"fetch fail no network"),
    /* api error */
    FETCH_API_ERROR_FAIL(3008, "fetch fail api result error"),
    /* 本地远程都没有版本信息 */
    FETCH_NO_VERSION_FAIL(3009, "fetch fail local remote no version"),
    /* 下载 so 失败 */
    FETCH_DOWNLOAD_FAIL(3010, "fetch fail download"),
    /* 补丁下载失败 */
    FETCH_PATCH_FAIL(3011, "fetch fail patch"),
    /* 重试全部失败 */
    FETCH_ALL_RETRY_FAIL(3012, "fetch fail all retry"),
    /* fetch so 在黑名单 */
    FETCH_BLACK_LIST_FAIL(3013, "fetch fail hit black list"),
    /* 下载处理失败 */
    FETCH_DOWNLOAD_HANDLE_FAIL(3014, "fetch fail download handle"),

    /* 调用 load api 异常失败 */
    LOAD_FAIL(4000, "load so fail"),

    /* 处理组件失败 */
    HANDLE_COMP_FAIL(5000, "handle component fail"),
    /* 移动组件失败*/
    MOVE_COMP_FAIL(5001, "move component fail"),

    /* 非法的 so 名称 */
    ILLEGAL_SO_NAME(6000, "illegal so name"),

    ;
    private final int code;
    private final String message;

    DynamicSoError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
