/*
 * Remembers which cached images were loaded for each value of a request's b field, so a later
 * request can reuse one whose width and quality are high enough. Relations live in a key-value
 * store named after directoryName, one JSON map per b value keyed by cache key. c loads and prunes
 * them into relationMap on an IO thread. Until then relationMap is null: a reads the store
 * directly, and b does a read-modify-write on an IO task. Afterwards both work in memory, and b
 * writes the whole directory map back asynchronously.
 */
package com.valdanor.pinduoduo.glide.category.relation;

import com.bumptech.glide.b.a.a_2;
import com.bumptech.glide.b.a.c;
import com.bumptech.glide.h.e;
import com.bumptech.glide.load.b.b_2;
import com.google.gson.reflect.TypeToken;
import com.valdanor.core.kv.StoreFactory;
import com.valdanor.core.kv.StoreManager;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.EmptyCheckUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class WebImageRelationCache implements a_2 {
    /**
     * Suffix of the store name, so each directory gets its own store.
     */
    private final String directoryName;

    /**
     * Null until c finishes, then maps each b value to its entries by cache key; each inner map is
     * locked on itself while it is changed or serialized.
     */
    private Map<String, Map<String/*cachedUrl*/, RelationEntry>> relationMap;

    private StoreFactory.Store cacheStore;

    public WebImageRelationCache(String directoryName) {
        this.directoryName = directoryName;
    }

    /**
     * Accepts an entry only if it meets the request on every test. For example, a request with d
     * 80 and c 400 matches an entry with quality 90 and width 480, but not one with quality 75. If
     * the request's e flag is set, the entry's imageVqr must be set too.
     */
    private boolean isRelationMatch(c imageRequest, RelationEntry relationEntry) {
        // 查询到的关联图片质量若小于当前请求需求，则不适用
        if (imageRequest.d > relationEntry.quality) {
            return false;
        }
        // 查询到的关联图片宽度若小于当前请求，则不适用
        if (imageRequest.c > relationEntry.thumbnailWidth) {
            return false;
        }
        // 当前请求开启画质强化，但是关联图并未使用画质强化，则不适用
        return !imageRequest.e || relationEntry.imageVqr;
    }

    private StoreFactory.Store getCacheStore() {
        if (cacheStore == null) {
            cacheStore = StoreManager.getInstance().getStore("image_relation_cache_" + directoryName, false);
        }
        return cacheStore;
    }

    /**
     * Used only before relationMap is loaded: if parsing the stored value gives null, it starts
     * from an empty map. The entry replaces any entry with the same cache key, and the whole map
     * is written back.
     */
    private void saveRelation(c imageRequest, String cacheKey, RelationEntry relationEntry) {
        String originJson = getCacheStore().getString(imageRequest.b, null);
        Map<String, RelationEntry> directoryRelationMap = JSONFormatUtils.fromJson(originJson, new TypeToken<Map<String, RelationEntry>>() {
        });
        if (directoryRelationMap == null) {
            directoryRelationMap = new HashMap<>();
        }
        NullSafeOps.safeMapPut(directoryRelationMap, cacheKey, relationEntry);
        getCacheStore().putString(imageRequest.b, JSONFormatUtils.toJson(directoryRelationMap));
    }

    /**
     * Returns the cache key of the first matching entry and puts its URL in loadData.bB, or
     * returns null. The map's iteration order decides which match wins when several qualify.
     */
    @Override
    public String a(c imageRequest, b_2 loadData) {
        Map<String, RelationEntry> directoryRelationMap = null;
        if (relationMap == null) {
            // relationMap is not loaded yet, so this directory is parsed straight from the store
            // on the calling thread.
            String originJson = getCacheStore().getString(imageRequest.b, null);
            directoryRelationMap = JSONFormatUtils.fromJson(originJson, new TypeToken<Map<String, RelationEntry>>() {
            });
        } else {
            directoryRelationMap = NullSafeOps.safeMapGet(relationMap, imageRequest.b);
        }

        // Set before the null check, so bC is true whether or not a relation is found.
        loadData.bC = true;

        if (directoryRelationMap == null) {
            return null;
        }

        for (Map.Entry<String, RelationEntry> entry : directoryRelationMap.entrySet()) {
            RelationEntry relationEntry = entry.getValue();
            if (isRelationMatch(imageRequest, relationEntry)) {
                loadData.bB = relationEntry.url;
                Logger.i("Image.WebImageRelationCache", "reuse cacheImage, requestUrl:" + imageRequest.a + ", cacheImageUrl:" + relationEntry.url + ", loadId:" + loadData.e);
                return entry.getKey();
            }
        }

        return null;
    }

    /**
     * Records the request's a, c, d and e values as the relation for cacheKey. Every store write
     * happens on an IO task.
     */
    @Override
    public void b(final String cacheKey, final c imageRequest) {
        final RelationEntry relationEntry = new RelationEntry(imageRequest.a, imageRequest.c, imageRequest.d, imageRequest.e);
        if (relationMap == null) {
            // 内存关系未初始化，直接读写store
            ThreadPool.getInstance().ioTask(ThreadBiz.Image, "WebImageRelationCache#storeImage", new NoLogRunnable() {
                @Override
                public void run() {
                    saveRelation(imageRequest, cacheKey, relationEntry);
                }
            });
        } else {
            // relation内存操作，send to io
            Map<String, RelationEntry> directoryRelationMap = NullSafeOps.safeMapGet(relationMap, imageRequest.b);
            if (directoryRelationMap == null) {
                directoryRelationMap = new HashMap<>();
                NullSafeOps.safeMapPut(relationMap, imageRequest.b, directoryRelationMap);
            }

            // The same lock is taken by the IO task below, so the map is never serialized in the
            // middle of an update.
            synchronized (directoryRelationMap) {
                NullSafeOps.safeMapPut(directoryRelationMap, cacheKey, relationEntry);
            }
            final Map<String, RelationEntry> finalDirectoryRelationMap = directoryRelationMap;
            ThreadPool.getInstance().ioTask(ThreadBiz.Image, "WebImageRelationCache#storeImage", new NoLogRunnable() {
                @Override
                public void run() {
                    String json;
                    // Snapshots the map under the lock, then writes outside it; the whole
                    // directory map is stored, not just the new entry.
                    synchronized (finalDirectoryRelationMap) {
                        json = JSONFormatUtils.toJson(finalDirectoryRelationMap);
                    }
                    getCacheStore().putString(imageRequest.b, json);
                }
            });
        }
    }

    /**
     * Builds a fresh map on an IO thread and publishes it with a single assignment to relationMap.
     * It keeps only the entries whose key is in cachedUrls.
     */
    @Override
    public void c(final Set<String> cachedUrls) {
        final long startTime = e.c();
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "WebImageRelationCache#init", new Runnable() {
            @Override
            public void run() {
                String[] allDirKeys = getCacheStore().getAllKeys();
                // An empty store still sets relationMap to an empty map, which switches a and b to
                // in-memory mode.
                if (EmptyCheckUtils.isEmpty(allDirKeys)) {
                    relationMap = new HashMap<>();
                    Logger.i("Image.WebImageRelationCache", "rebuild WebImageRelationCache, directoryName:%s, cost:%d", directoryName, e.d(startTime));
                    return;
                }
                Map<String, Map<String, RelationEntry>> tmpRelationMap = new HashMap<>();
                for (String directoryKey : allDirKeys) {
                    String originJson = getCacheStore().getString(directoryKey, "");
                    Map<String, RelationEntry> directoryMap = JSONFormatUtils.fromJson(originJson, new TypeToken<Map<String, RelationEntry>>() {
                    });
                    // 删除解析失败或为空的目录
                    if (EmptyCheckUtils.isEmpty(directoryMap)) {
                        getCacheStore().remove(directoryKey);
                        continue;
                    }
                    Iterator<Map.Entry<String, RelationEntry>> it = directoryMap.entrySet().iterator();
                    while (it.hasNext()) {
                        Map.Entry<String, RelationEntry> relationEntryEntry = it.next();
                        String cachedUrl = relationEntryEntry.getKey();
                        // Null keys and keys missing from cachedUrls are dropped from memory only;
                        // the stored JSON keeps them unless the whole directory becomes empty and
                        // is removed below.
                        if (cachedUrl != null && !cachedUrls.contains(cachedUrl)) {
                            it.remove();
                        } else if (cachedUrl == null) {
                            it.remove();
                        }
                    }
                    // 目录内已无有效url，则删除该目录
                    if (NullSafeOps.safeMapSize(directoryMap) == 0) {
                        getCacheStore().remove(directoryKey);
                    } else {
                        NullSafeOps.safeMapPut(tmpRelationMap, directoryKey, directoryMap);
                    }
                }
                // 整个hash附上
                relationMap = tmpRelationMap;
                Logger.i("Image.WebImageRelationCache", "init WebImageRelationCache finish, directoryName:%s, cost:%d, size:%d", directoryName, e.d(startTime), NullSafeOps.safeMapSize(tmpRelationMap));
            }
        });
    }

    /**
     * Removes the relation for cacheKey from memory only, without writing to the store, and does
     * nothing before c has finished. A directory left empty is dropped from relationMap, so a
     * later b recreates it.
     */
    @Override
    public void d(String cacheKey, c imageRequest) {
        if (relationMap == null) {
            return;
        }
        Map<String, RelationEntry> directoryMap = NullSafeOps.safeMapGet(relationMap, imageRequest.b);
        if (directoryMap != null) {
            synchronized (directoryMap) {
                directoryMap.remove(cacheKey);
            }
            if (NullSafeOps.safeMapSize(directoryMap) == 0) {
                relationMap.remove(imageRequest.b);
            }
        }
    }

}
