/*
 * Mutable carrier for a push whose body is raw bytes; the dispatcher builds one per binary handler
 * inside that handler's runnable.
 */
package com.valdanor.basiccomponent.titan.push;

public class TitanPushBinaryMessage {
    public TitanPushBinaryMessage(int bizType, int subBizType, String msgId, byte[] msgBody) {
        this.bizType = bizType;
        this.subBizType = subBizType;
        this.msgId = msgId;
        this.msgBody = msgBody;
    }

    @Override
    public String toString() {
        // Leaves msgBody out, so logging this message never prints the payload bytes.
        return "TitanPushBinaryMessage{" +
                "bizType=" + bizType +
                ", subBizType=" + subBizType +
                ", msgId='" + msgId + '\'' +
                '}';
    }

    public int       bizType;         //业务号
    public int       subBizType;      //子业务号
    public String    msgId;
    public byte[]    msgBody;
}
