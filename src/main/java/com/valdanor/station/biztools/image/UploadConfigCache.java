/*
 * Caches per-account upload settings, a tag and an endpoint, for image upload scenes, fetched from
 * the server. Keys join the scene name from ImageUploader2.getSceneName, an underscore and the
 * current account key, so one account never reads another's entry. loadConfig only sends a request
 * for scene 15. A successful reply with a non-empty tag is passed to the callback and then stored;
 * any other outcome reports supported false with empty strings. The ConcurrentHashMap is static
 * and shared by all callers.
 */
package com.valdanor.station.biztools.image;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.station.biztools.entity.UploadConfigEntity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UploadConfigCache {

    private static final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /**
     * Stored entries always have a non-empty tag because putEntry rejects empty ones; endpoint may
     * be empty.
     */
    public static class CacheEntry {
        String tag;
        String endpoint;

        CacheEntry(String tag, String endpoint) {
            this.tag = tag;
            this.endpoint = endpoint;
        }
    }

    public interface UploadConfigCallback {
        void onResult(boolean supported, String scene, String tag, String endpoint);
    }

    /**
     * Drops entries for all accounts, not only the current one.
     */
    public static void clear() {
        cache.clear();
    }

    /**
     * Null when nothing is cached for this scene under the current account.
     */
    public static CacheEntry getEntry(int scene) {
        String sceneStr = ImageUploader2.getSceneName(scene);
        return (CacheEntry) NullSafeOps.safeMapGet(cache, sceneStr + "_" + AppSession.getInstance().getUserInfo().getAccountKey());
    }

    /**
     * Any other scene returns without ever calling the callback, so a caller waiting on it gets no
     * result.
     */
    public static void loadConfig(int scene, UploadConfigCallback callback) {
        // 只有场景15需要请求上传配置
        if (scene != 15) {
            return;
        }
        requestConfig(scene, callback);
    }

    /**
     * An entry only counts when its tag is non-empty.
     */
    public static boolean hasEntry(int scene) {
        String sceneStr = ImageUploader2.getSceneName(scene);
        CacheEntry entry = (CacheEntry) NullSafeOps.safeMapGet(cache, sceneStr + "_" + AppSession.getInstance().getUserInfo().getAccountKey());
        return entry != null && !TextUtils.isEmpty(entry.tag);
    }

    /**
     * An empty scene or tag leaves the cache unchanged; an existing entry with the same key is
     * replaced.
     */
    public static void putEntry(String scene, String tag, String endpoint) {
        if (TextUtils.isEmpty(scene) || TextUtils.isEmpty(tag)) return;
        NullSafeOps.safeMapPut(cache, scene + "_" + AppSession.getInstance().getUserInfo().getAccountKey(), new CacheEntry(tag, endpoint));
    }

    private static void requestConfig(int scene, UploadConfigCallback callback) {
        String sceneStr = ImageUploader2.getSceneName(scene);
        Map<String, String> map = new HashMap<>();
        NullSafeOps.safeMapPut(map, "scene", sceneStr);

        RequestUtil.postForm("/api/orion/op/file/upload/config", null, map, new JsonCallback<String>() {
            @Override
            public void onSuccess(int code, String response) {
                // Each value falls back through the optional chain, so a null entity or result
                // gives success false and an empty tag and endpoint.
                UploadConfigEntity entity = JsonUtil.fromJson(response, UploadConfigEntity.class);
                boolean success = UnboxGuard.safeUnbox(ConsumerUtil.CollectionOptional.of(entity).map(t -> t.success).orElse(false));
                String tag = ConsumerUtil.CollectionOptional.of(entity)
                        .map(t -> t.result)
                        .map(t -> t.tag)
                        .orElse("");
                String endpoint = ConsumerUtil.CollectionOptional.of(entity)
                        .map(t -> t.result)
                        .map(t -> t.endpoint)
                        .orElse("");
                if (!success) {
                    ConsumerUtil.acceptIfNonNull(callback, cb -> cb.onResult(false, sceneStr, "", ""));
                } else if (!TextUtils.isEmpty(tag)) {
                    // The callback runs before the entry is stored, so a hasEntry call made inside
                    // it still sees the old state.
                    ConsumerUtil.acceptIfNonNull(callback, cb -> cb.onResult(true, sceneStr, tag, endpoint));
                    putEntry(sceneStr, tag, endpoint);
                } else {
                    // A successful reply with an empty tag is treated as unsupported and is not
                    // cached.
                    ConsumerUtil.acceptIfNonNull(callback, cb -> cb.onResult(false, sceneStr, "", ""));
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                // A request failure reports unsupported and leaves any cached entry as it is.
                ConsumerUtil.acceptIfNonNull(callback, cb -> cb.onResult(false, sceneStr, "", ""));
            }
        });
    }
}
