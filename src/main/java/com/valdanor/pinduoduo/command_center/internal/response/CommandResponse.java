/*
 * Wraps response records in the list sent under the "msgs" key.
 */
package com.valdanor.pinduoduo.command_center.internal.response;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommandResponse implements Serializable {

    /**
     * 返回结果列表
     */
    @SerializedName("msgs")
    public List<BaseResp> respList;

    /**
     * Builds a one-element list around resp; a null resp is added as a null element, not skipped.
     */
    public static CommandResponse create(BaseResp resp) {
        CommandResponse commandResponse = new CommandResponse();
        commandResponse.respList = new ArrayList<>(1);
        commandResponse.respList.add(resp);
        return commandResponse;
    }
}
