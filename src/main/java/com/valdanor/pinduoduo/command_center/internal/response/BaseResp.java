/*
 * Builds the result record sent back for one command. Each factory copies the command's id, user
 * id, template id and payload, then sets the data string and a result type. Fields use Gson
 * @SerializedName keys; templateId and payload have none.
 */
package com.valdanor.pinduoduo.command_center.internal.response;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.command_center.internal.command.BaseCommand;

import java.io.Serializable;

public class BaseResp implements Serializable {

    /**
     * Values written to type: 1 marks data as a CDN link, 2 as inline JSON.
     */
    private static final int RESP_TYPE_CDN_URL = 1;
    private static final int RESP_TYPE_JSON = 2;

    /**
     * 任务id
     */
    @SerializedName("command_id")
    public long commandId;

    /**
     * 用户id
     */
    @SerializedName("user_unique_id")
    public long userUniqueId;

    /**
     * string, 结果
     */
    @SerializedName("data")
    private String data;

    /**
     * 结果类型 1: 返回数据是cdn链接 2: 返回的是json
     */
    @SerializedName("type")
    private int type;

    @SerializedName("sub_type")
    private int subType = RESP_TYPE_JSON;

    /**
     * 错误信息
     */
    @SerializedName("error_msg")
    public String errorMsg;

    public String templateId;

    public String payload;

    /**
     * cmd must not be null, because its fields are read without a check and a null command throws
     * NullPointerException. subType is set to 2 whatever type is passed.
     */
    public static BaseResp create(int type, String data, String error, BaseCommand cmd) {
        BaseResp baseResp = new BaseResp();
        baseResp.type = type;
        baseResp.data = data;
        baseResp.commandId = cmd.id;
        baseResp.userUniqueId = cmd.userUniqueId;
        baseResp.subType = RESP_TYPE_JSON;
        baseResp.errorMsg = error;
        baseResp.templateId = cmd.templateId;
        baseResp.payload = cmd.payload;
        return baseResp;
    }

    public static BaseResp createCdnUrlResp(String data, BaseCommand cmd) {
        return create(RESP_TYPE_CDN_URL, data, null, cmd);
    }

    public static BaseResp createJsonResp(String data, BaseCommand cmd) {
        return create(RESP_TYPE_JSON, data, null, cmd);
    }

    /**
     * The message goes into both data and errorMsg with type 2; the other two factories leave
     * errorMsg null.
     */
    public static BaseResp createErrorResp(String data, BaseCommand cmd) {
        return create(RESP_TYPE_JSON, data, data, cmd);
    }
}
