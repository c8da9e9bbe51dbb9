/*
 * Page service, looked up by SERVICE rather than a ROUTE constant, that preloads a page by key,
 * such as KEY_PRELOAD_GOODS_DETAIL.
 */
package com.valdanor.pinduoduo.lego.service;

import com.google.gson.JsonObject;
import com.valdanor.router.ModuleService;

import java.util.Map;

public interface ILegoPageService extends ModuleService {
    String SERVICE = "lego.ILegoPageService";

    /**
     * 商品详情页
     */
    String KEY_PRELOAD_GOODS_DETAIL = "goods_detail";

    /**
     * 用于预加载
     */
    void preload(String pageKey);

    /**
     * Has getters only: nothing in the class assigns its fields, so a plainly constructed
     * PreloadInfo returns null from each getter.
     */
    class PreloadInfo {
        private String pageKey;
        private JsonObject preloadData;
        private Map<String, Object> extras;

        public String getPageKey() {
            return pageKey;
        }

        public JsonObject getPreloadData() {
            return preloadData;
        }

        public Map<String, Object> getExtras() {
            return extras;
        }
    }

}
