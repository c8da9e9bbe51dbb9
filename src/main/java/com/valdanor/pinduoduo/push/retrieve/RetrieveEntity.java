/*
 * Gson data holder for a retrieve message: the command payload under the key command, its message
 * type and the cid identifier, each with a plain getter and setter.
 */
package com.valdanor.pinduoduo.push.retrieve;

import com.google.gson.annotations.SerializedName;

/**
 * 召回功能入口
 */
public class RetrieveEntity {

    /**
     * 命令协议内容
     */
    @SerializedName("command")
    private CommandEntity commandEntity;

    /**
     * Null when the JSON has no command object.
     */
    public CommandEntity getCommandEntity() {
        return commandEntity;
    }

    public void setCommandEntity(CommandEntity commandEntity) {
        this.commandEntity = commandEntity;
    }

    /**
     * 消息类型
     */
    @SerializedName("msg_type")
    private String msgType;

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * 消息唯一标识ID，字符串类型
     */
    @SerializedName("cid")
    private String cid;

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

}
