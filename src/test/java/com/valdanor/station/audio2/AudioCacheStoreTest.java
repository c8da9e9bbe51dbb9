package com.valdanor.station.audio2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.functional.JsonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The voice prompts' download cache, as AudioPlayDelegate saves and reads it. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheStoreTest {

    /** A saved entry is read back for the signed-in user; another user starts with an empty cache. */
    @Test
    public void cacheIsKeptPerUser() {
        String url = "https://cdn.example/prompt/arrived.mp3";
        AppSession.getInstance().getUserInfo().updateAccount("token-1", "42");
        HashMap<String, AudioCacheEntry> cache = AudioCacheStore.getInstance().getCache();
        AudioCacheEntry entry = new AudioCacheEntry();
        entry.filePath = "/data/audio/arrived.mp3";
        entry.lastUseTime = 1000L;
        entry.downloadSuccess = true;
        cache.put(url, entry);
        AudioCacheStore.getInstance().saveCache(JsonUtil.toJson(cache), "download_end");

        AudioCacheEntry read = AudioCacheStore.getInstance().getCache().get(url);
        assertEquals("/data/audio/arrived.mp3", read.filePath);
        assertEquals(1000L, read.lastUseTime);
        assertTrue(read.downloadSuccess);

        AppSession.getInstance().getUserInfo().updateAccount("token-2", "43");
        assertTrue(AudioCacheStore.getInstance().getCache().isEmpty());
    }
}
