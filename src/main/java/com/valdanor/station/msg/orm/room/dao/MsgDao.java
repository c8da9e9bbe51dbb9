package com.valdanor.station.msg.orm.room.dao;

import android.arch.persistence.room.Dao;

/**
 * The DAO of {@link com.valdanor.station.msg.orm.room.MsgDatabase} (table t_push_msg). The tree
 * asks it for no query yet.
 */
@Dao
public interface MsgDao {
}
