/*
 * Holds one Room database per process, with its file named by a fixed prefix plus the current
 * session uid. getInstance builds it lazily under the class lock, and release empties the slot and
 * closes the old instance.
 */
package com.valdanor.station.msg.orm.room;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.content.Context;

import com.valdanor.station.msg.orm.room.dao.MsgDao;

/**
 * 实现一个abstract class继承RoomDatabase类，即代表一个DB
 * 该数据库持有若干DAO对象{@link MsgDao}
 */
public abstract class MsgDatabase extends RoomDatabase {

    public abstract MsgDao msgDao();

    // 防止重复实例化DB
    private static volatile MsgDatabase INSTANCE;

    /**
     * 获取DB实例（单例），库名后缀取自当前账号
     */
    public static MsgDatabase getInstance(final Context context) {
        // The outer check skips locking once the instance exists, and the inner recheck stops two
        // racing threads from each building a database.
        if (INSTANCE == null) {
            synchronized (MsgDatabase.class) {
                if (INSTANCE == null) {
                    // The uid is read only at build time. For uid 1001 the file is
                    // station_msg_db1001, and that instance keeps being returned after an account
                    // switch until release runs.
                    final String curUinStr = com.valdanor.pinduoduo.basekit.app.session.AppSession.getInstance().getUserInfo().getUid();
                    INSTANCE = Room.databaseBuilder(context, MsgDatabase.class,
                                    "station_msg_db" + curUinStr)
                            .build();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 清空单例引用，下次获取时重新创建
     */
    public static void release() {
        // Open connections are closed here; the next getInstance call builds a new instance
        // for whichever account is current then.
        final MsgDatabase old = INSTANCE;
        INSTANCE = null;
        if (old != null) {
            old.close();
        }
    }

}
