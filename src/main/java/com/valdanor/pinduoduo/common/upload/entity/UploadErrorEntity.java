/*
 * Describes a failed or not-yet-attempted upload: an error code and message, the HTTP response
 * code and body, the exception, a status text stored as linkUrl, and optional pre-resolved IPs.
 * UploadErrorEntityBuilder holds defaults for every field, and build() hands the builder to the
 * constructor. The constructor derives an exception code through ErrorCodeUtils, pulls a numeric
 * error_code out of a JSON body, and composes a one-line log message. DEFAULT is an entity built
 * from the untouched defaults.
 */
package com.valdanor.pinduoduo.common.upload.entity;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.common.upload.media.ErrorCodeUtils;

import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class UploadErrorEntity {

    /**
     * DEFAULT carries errorCode -1, empty messages, resCode 0, the "default exception" and the
     * status "not yet upload". Because its resMsg is empty, no body is parsed and bodyErrorCode
     * stays 0.
     */
    public static final UploadErrorEntity DEFAULT = UploadErrorEntityBuilder.create().build();

    private int errorCode;
    private String errorMsg;
    private int resCode;
    private String resMsg;
    private int bodyErrorCode;
    private Exception exception;
    private int exceptionCode;
    private String linkUrl;
    private String logMessage;
    private HashMap<String, List<String>> preResolveIps;

    private UploadErrorEntity() {
    }

    private UploadErrorEntity(UploadErrorEntityBuilder builder) {
        this.errorCode = builder.errorCode;
        this.errorMsg = builder.errorMsg;
        this.resCode = builder.resCode;
        this.resMsg = builder.resMsg;
        this.exception = builder.exception;
        // This reads the exception field assigned on the line above, so that assignment must come
        // first. Builder values are never null, because setException ignores null.
        this.exceptionCode = ErrorCodeUtils.getErrorCode(exception);
        this.linkUrl = builder.statusMsg;
        this.preResolveIps = builder.preResolveIps;

        // resMsg 为 JSON 时提取其中的 error_code，优先读取 result 字段
        try {
            // Parsing runs only for a non-empty body that starts with "{" and a non-zero
            // errorCode; the default -1 counts as non-zero. {"result":{"error_code":40001}} gives
            // 40001 and {"error_code":5} gives 5. {"result":{}} gives 0, because the top level is
            // not consulted once result exists.
            if (!TextUtils.isEmpty(builder.resMsg) && builder.resMsg.startsWith("{") && errorCode != 0) {
                // body返回错误
                JSONObject resMsgDetailJson = new JSONObject(builder.resMsg);
                JSONObject resultJson = resMsgDetailJson.optJSONObject("result");
                if (resultJson != null) {
                    bodyErrorCode = resultJson.optInt("error_code", 0);
                } else {
                    // 无 result 字段时读取顶层的 error_code
                    bodyErrorCode = resMsgDetailJson.optInt("error_code", 0);
                }
            }
        } catch (Exception e) {
            // A body such as "{abc" throws a JSONException, which is only logged and leaves
            // bodyErrorCode at 0.
            Logger.e("Galerie.Upload.UploadErrorEntity", "resBodyDetailCode parse error");
        }

        // Example: errorMsg "timeout", resCode 504 and an empty body give "timeout,
        // {responseCode:504, exceptionCode:<ErrorCodeUtils value>, bodyErrorMsg:}".
        this.logMessage = errorMsg + ", " +
                "{responseCode:" + resCode +
                ", exceptionCode:" + ErrorCodeUtils.getErrorCode(exception) +
                ", bodyErrorMsg:" + resMsg + "}";
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public int getResCode() {
        return resCode;
    }

    public String getResMsg() {
        return resMsg;
    }

    public int getBodyErrorCode() {
        return bodyErrorCode;
    }

    public Exception getException() {
        // When the field is null, a fresh placeholder exception is returned instead, so callers
        // never receive null.
        return exception == null ? new Exception("recover exception") : exception;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    /**
     * This is true for any non-null map, including an empty one.
     */
    public boolean hasPreResolveIps() {
        return preResolveIps != null;
    }

    public String getLogMessage() {
        return logMessage;
    }

    @Override
    public String toString() {
        return "UploadErrorEntity{" +
                "errorCode=" + errorCode +
                ", errorMsg=\'" + errorMsg + '\'' +
                ", resCode=" + resCode + '\'' +
                ", resMsg=" + resMsg + '\'' +
                ", exception=" + (exception == null ? "" : exception.toString()) + '\'' +
                ", linkUrl=" + linkUrl + '\'' +
                ", preReSolveIps=\'" + preResolveIps + '\'' +
                '}';
    }

    public static class UploadErrorEntityBuilder {

        private int errorCode = -1;
        private String errorMsg = "";
        private int resCode = 0;
        private String resMsg = "";
        private Exception exception = new Exception("default exception");
        /**
         * statusMsg is copied into the built entity's linkUrl.
         */
        private String statusMsg = "not yet upload";
        private HashMap<String, List<String>> preResolveIps = null;

        private UploadErrorEntityBuilder() {

        }

        public static UploadErrorEntityBuilder create() {
            return new UploadErrorEntityBuilder();
        }

        public UploadErrorEntityBuilder setErrorCode(int errorCode) {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * This setter and the other String and Exception setters ignore null and keep the default,
         * so a built entity's strings are never null.
         */
        public UploadErrorEntityBuilder setErrorMsg(String errorMsg) {
            if (errorMsg != null) {
                this.errorMsg = errorMsg;
            }
            return this;
        }

        public UploadErrorEntityBuilder setResCode(int resCode) {
            this.resCode = resCode;
            return this;
        }

        public UploadErrorEntityBuilder setResMsg(String resMsg) {
            if (resMsg != null) {
                this.resMsg = resMsg;
            }
            return this;
        }

        public UploadErrorEntityBuilder setException(Exception exception) {
            if (exception != null) {
                this.exception = exception;
            }
            return this;
        }

        public UploadErrorEntityBuilder setStatusMsg(String statusMsg) {
            if (statusMsg != null) {
                this.statusMsg = statusMsg;
            }
            return this;
        }

        public UploadErrorEntityBuilder setPreResolveIps(HashMap<String, List<String>> preResolveIps) {
            this.preResolveIps = preResolveIps;
            return this;
        }

        public UploadErrorEntity build() {
            return new UploadErrorEntity(this);
        }
    }
}
