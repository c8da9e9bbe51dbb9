package com.valdanor.station.msg.orm.room.dao;

import android.arch.persistence.room.RoomDatabase;

/**
 * {@link MsgDao} as Room's annotation processor (1.1.1) generates it: it holds the database its
 * statements run on; a DAO without queries gets no statements.
 */
public class MsgDaoImpl implements MsgDao {
  private final RoomDatabase __db;

  public MsgDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }
}
