/*
 * Posts to /api/orion/op/home/agg with no body only to refresh the stored home data. The anonymous
 * JsonCallback's parse step hands the raw JSON and its parsed TargetResponse to
 * HomeCacheManager.setHomeDataCache, whose getHomeDataCache counterpart feeds
 * HomeEntityCacheLoader.load.
 */
package com.valdanor.station.preload.request;

import com.tencent.mars.xlog.PLog;
import com.valdanor.station.biztools.HomeCacheManager;
import com.valdanor.station.biztools.entity.TargetResponse;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;

import org.json.JSONException;

/*
 * 用于首页预加载刷新缓存
 */
public class CityHomePreloader {
    public void preload() {
        PLog.i("CityHomePreRequest2", "doRequest start, only for cache refresh");
        RequestUtil.post("/api/orion/op/home/agg", null, new JsonCallback<TargetResponse>() {
            public void handleTargetSuccess(int i, TargetResponse targetResponse) {
                super.onSuccess(i, targetResponse);
            }

            @Override
            public void onFailure(int code, String error) {
                super.onFailure(code, error);
            }

            @Override
            public void onSuccess(int i, TargetResponse o) {
                // Success and failure only reach the JsonCallback defaults, and the parsed result
                // is not used beyond the cache write.
                handleTargetSuccess(i, o);
            }

            public TargetResponse parseTargetResponse(String jsonString) throws JSONException {
                TargetResponse parse = super.parse(jsonString);
                // The write happens inside parse, so it comes before onSuccess and is skipped
                // whenever super.parse throws.
                HomeCacheManager.setHomeDataCache(jsonString, parse, 0L);
                return parse;
            }

            @Override
            public TargetResponse parse(String jsonString) throws JSONException {
                return parseTargetResponse(jsonString);
            }
        });
    }
}
