/*
 * Negative integer codes that the player reports for decoder fallbacks, network timeouts, DNS
 * failures, HTTP statuses, stream end or exit, and download-cache failures. The trailing comments
 * give the meaning of each value. Each code is distinct within this class, so a single int can
 * tell them apart.
 */
package com.media.tronplayer;

public class AVError {
    public static final int ETRON_VDEC_NOT_FOUND = -90001;  //视频解码器未找到
    public static final int AVERROR_TRON_HW_EXCEPTION_OUT = -2002;  //硬解码自动降级通知
    public static final int AVERROR_TRON_DOWN_SOFT = -2003;   //内部默认硬解码自动变成软解码

    public static final int EHOSTUNREACH = -113;                   //No route to host
    public static final int AVERROR_IO_INTERRUPT = -10004;          //Read interrupted gracefully
    public static final int AVERROR_TCP_READ_TIMEOUT = -10002;     //Read timeout gracefully
    public static final int AVERROR_TCP_CONNECT_TIMEOUT = -10001;  //connect timeout
    public static final int AVERROR_TCP_WRITE_TIMEOUT = -10003;      //Write timeout gracefully
    public static final int AVERROR_DNS_ERROR                       = -20004;
    public static final int AVERROR_DNS_TIMEOUT  = -20005;
    public static final int AVERROR_HTTP_RC4_DECRPT_ERROR = -20007;

    /**
     * The HTTP-status codes are large arbitrary negatives and are not the status numbers
     * themselves, so compare against these constants rather than against 403, 404 or 416.
     */
    public static final int AVERROR_HTTP_SERVER_ERROR = -1482175992;        // 5xx ERTRO
    public static final int AVERROR_HTTP_LEGAL_REASONS = -825570552;        // 451 ERTRO
    public static final int AVERROR_HTTP_OTHER_4XX = -1482175736;           // 4xx ERTRO
    public static final int AVERROR_HTTP_FORBIDDEN = -858797304;            // 403
    public static final int AVERROR_HTTP_NOT_FOUND = -875574520;            // 404
    public static final int AVERROR_HTTP_RANGE_NOT_SATISFIABLE = -909194488; // 416
    public static final int AVERROR_EOF=-541478725;                     //connect close
    public static final int AVERROR_EXIT = -1414092869;                 //avio_open_close

    /**
     * The -910xx range gathers the cache-related failures: etag change, wrong file type, and
     * interface timeout, exception or empty response.
     */
    public static final int ECACHE_ETAG_CHANGED = -91005;                  //边下边播http:ecache etag changed

    public static final int ERROR_HTTP_API_TIMEOUT = -91012;    // ecache调用接口超时
    public static final int ERROR_HTTP_API_EXCEPTION = -91014;  // ecache调用接口异常
    public static final int ERROR_HTTP_API_RESP_EMPTY = -91015; // ecache调用接口响应为空

    public static final int AVERROR_ECACHE_MIMETYPE_ERROR = -91008;   // ecache下载文件格式不对
}
