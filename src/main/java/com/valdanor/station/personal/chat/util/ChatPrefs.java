package com.valdanor.station.personal.chat.util;

import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;

/**
 * The chat's own key-value store (for example a downloaded video's local path by its file name).
 */
public class ChatPrefs {
    private static volatile ChatPrefs instance;
    private final KvStore store = KvStoreFactory.create("station_chat", false);

    public static ChatPrefs getInstance() {
        if (instance == null) {
            synchronized (ChatPrefs.class) {
                if (instance == null) {
                    instance = new ChatPrefs();
                }
            }
        }
        return instance;
    }

    public String getString(String key) {
        return store.getString(key);
    }

    public void putString(String key, String value) {
        store.putString(key, value);
    }
}
