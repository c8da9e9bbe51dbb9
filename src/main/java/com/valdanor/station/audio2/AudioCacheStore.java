/*
 * Keeps the audio download cache as one JSON map per user in a key-value store, keyed by the
 * current user's uid. Callers read the whole map with getCache, change it, and write it back as
 * JSON with saveCache.
 */
package com.valdanor.station.audio2;

import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.module.BizModule;

import java.util.HashMap;

public class AudioCacheStore {

    private KvStore preferences = new KvStoreFactory.MmkvStoreBuilder(BizModule.BS, "HOME_DIALOG_AUDIO").build();

    public static AudioCacheStore getInstance() {
        return AudioCacheStore.Holder.INSTANCE;
    }

    /**
     * Holder idiom: the instance is built on the first getInstance call, and class loading guards
     * it.
     */
    private static class Holder {
        private static final AudioCacheStore INSTANCE = new AudioCacheStore();
    }

    private String loadCacheJson() {
        String userId = AppSession.getInstance().getUserInfo().getUid();
        return preferences.getString("mmkv_dialog_audio_cache_of_" + userId, "");
    }

    public HashMap<String, AudioCacheEntry> getCache() {
        HashMap<String, AudioCacheEntry> cache = JSONFormatUtils.fromJson(getInstance().loadCacheJson(),
                new TypeToken<HashMap<String, AudioCacheEntry>>() {});
        // With nothing stored or a null parse result, callers still get an empty, mutable map.
        return cache == null ? new HashMap<>() : cache;
    }

    /**
     * scene only labels the log line; the JSON replaces the user's whole stored map.
     */
    public void saveCache(String cacheJson, String scene) {
        PLog.i("AudioKV", "scene: %s, cache: %s", scene, cacheJson);
        String userId = AppSession.getInstance().getUserInfo().getUid();
        preferences.putString("mmkv_dialog_audio_cache_of_" + userId, cacheJson);
    }
}
