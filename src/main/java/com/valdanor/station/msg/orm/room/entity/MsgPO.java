package com.valdanor.station.msg.orm.room.entity;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * A pushed message kept on the device (table t_push_msg of {@link
 * com.valdanor.station.msg.orm.room.MsgDatabase}): the columns MsgDatabase_Impl creates.
 */
@Entity(tableName = "t_push_msg")
public class MsgPO {
    @PrimaryKey
    public long id;
    public String title;
    public String summary;
    public int announcement;
    public long timeStamp;
    public String icon;
    public int readStatus;
    public String typeName;
    public String url;
}
