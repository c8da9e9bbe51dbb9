/*
 * Keeps the bottom tab configuration in one shared instance, caching a list of BottomModule in
 * memory and persisting it as JSON under "tabs_info" in a KvStore, next to a home banner flag.
 * saveBottomModules writes the store and cache, then pushes the new list to the single registered
 * RefreshListener. getBottomModules reloads from the store whenever the cache is null or empty.
 * getModuleByScene searches that list and falls back to a built-in three-tab default when nothing
 * usable is stored.
 */
package com.valdanor.station.rural.home;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.kv.KvStore;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.station.biztools.entity.RuralHomeData.BottomModule;
import com.valdanor.station.functional.JsonUtil;

import java.util.Iterator;
import java.util.List;

public class BottomTabManager {
    /**
     * Created eagerly at class load; the store is static too, so all reads and writes share the
     * same data.
     */
    private static BottomTabManager instance = new BottomTabManager();
    private List<BottomModule> bottomModules;
    /**
     * Only one listener is held; setting another replaces it, and clearRefreshListener drops it.
     */
    private RefreshListener refreshListener;
    private static final KvStore moduleConfig = KvStoreFactory.getStore("RURAL_HOME_MODULE", false);

    private static final String KEY_HAS_HOME_BANNER = "has_home_banner";

    public interface RefreshListener {
        void refresh(List<BottomModule> list);
    }

    public static BottomTabManager getInstance() {
        return instance;
    }

    public void setRefreshListener(RefreshListener listener) {
        refreshListener = listener;
    }

    /**
     * Returns the first module whose scene equals sceneType, or null if none matches;
     * TextUtils.equals treats two nulls as equal. Example: with nothing stored,
     * getModuleByScene("mine") falls back to the default list and returns its third entry.
     */
    public BottomModule getModuleByScene(String sceneType) {
        List<BottomModule> list = getBottomModules();
        // The default list is not cached, so this fallback parses the built-in JSON again on every
        // lookup.
        if (list == null || NullSafeOps.safeListSize(list) == 0) {
            list = getDefaultBottomModules();
        }
        if (list != null) {
            // The iterator is raw, so each element is cast back to BottomModule.
            Iterator iterator = NullSafeOps.safeListIterator(list);
            while (iterator.hasNext()) {
                BottomModule bottomModule = (BottomModule) iterator.next();
                if (TextUtils.equals(sceneType, bottomModule.scene)) {
                    return bottomModule;
                }
            }
        }
        return null;
    }

    public void clearRefreshListener() {
        refreshListener = null;
    }

    public List<BottomModule> getBottomModules() {
        // An empty cached list counts as missing, so each call re-reads the store until a
        // non-empty list is loaded or saved; with no stored value the result is whatever
        // JsonUtil.fromJsonList yields for it.
        if (bottomModules == null || bottomModules.isEmpty()) {
            bottomModules = JsonUtil.fromJsonList(moduleConfig.getString("tabs_info"), BottomModule.class);
        }
        return bottomModules;
    }

    public void saveBottomModules(List<BottomModule> modules) {
        // A null list is ignored entirely: the store, cache and listener stay untouched. An empty
        // list is saved and passed to the listener, but getBottomModules will then read the store
        // again.
        if (modules != null) {
            moduleConfig.putString("tabs_info", JsonUtil.toJson(modules));
            bottomModules = modules;
            if (refreshListener != null) {
                // Called synchronously on the caller's thread, after the store and cache already
                // hold the new list.
                refreshListener.refresh(modules);
            }
        }
    }

    /**
     * Parses a fixed JSON array of three entries with scenes frontPage, data and mine; the result
     * is built fresh each call and never stored.
     */
    public List<BottomModule> getDefaultBottomModules() {
        StringBuilder sb = new StringBuilder();
        sb.append("[{\n");
        sb.append("\t\t\t\t\"scene\": \"frontPage\",\n");
        sb.append("\t\t\t\t\"icon\": \"https://images.example/upload/mdkd/373d8585-75ee-40ed-8356-8dc6389e76d0.png.slim.png\",\n");
        sb.append("\t\t\t\t\"desc\": \"首页\",\n");
        sb.append("\t\t\t\t\"count\": null,\n");
        sb.append("\t\t\t\t\"link_url\": \"xn_home\",\n");
        sb.append("\t\t\t\t\"selected_icon\": \"https://images.example/upload/mdkd/1d9cc434-fd67-4bda-a18e-be6aa8e6e4cd.png.slim.png\",\n");
        sb.append("\t\t\t\t\"forbidden_msg\": null\n");
        sb.append("\t\t\t}, {\n");
        sb.append("\t\t\t\t\"scene\": \"data\",\n");
        sb.append("\t\t\t\t\"icon\": \"https://images.example/upload/mdkd/4465624c-9a05-475f-83e7-d5b50351c535.png.slim.png\",\n");
        sb.append("\t\t\t\t\"desc\": \"数据\",\n");
        sb.append("\t\t\t\t\"count\": null,\n");
        sb.append("\t\t\t\t\"link_url\": \"https://station.example/vm/dashboard?is_hide_bar=true\",\n");
        sb.append("\t\t\t\t\"selected_icon\": \"https://images.example/upload/mdkd/a3e21d6b-cf5e-4c7a-b949-7c2e1c813c60.png.slim.png\",\n");
        sb.append("\t\t\t\t\"forbidden_msg\": null\n");
        sb.append("\t\t\t},{\n");
        sb.append("\t\t\t\t\"scene\": \"mine\",\n");
        sb.append("\t\t\t\t\"icon\": \"https://images.example/upload/mdkd/4f5e8429-daf1-4bb6-b9b9-bd20a28c4896.png.slim.png\",\n");
        sb.append("\t\t\t\t\"desc\": \"我的\",\n");
        sb.append("\t\t\t\t\"count\": null,\n");
        sb.append("\t\t\t\t\"link_url\": \"xn_personal\",\n");
        sb.append("\t\t\t\t\"selected_icon\": \"https://images.example/upload/mdkd/23ec6a6e-2a47-4839-9be0-b77c1cf70bd1.png.slim.png\",\n");
        sb.append("\t\t\t\t\"forbidden_msg\": null\n");
        sb.append("\t\t\t}]");
        return JsonUtil.fromJsonList(sb.toString(), BottomModule.class);
    }

    public boolean hasHomeBanner() {
        // Reads false until setHasHomeBanner has stored a value.
        return moduleConfig.getBoolean(KEY_HAS_HOME_BANNER, false);
    }

    public void setHasHomeBanner(boolean hasBanner) {
        moduleConfig.putBoolean(KEY_HAS_HOME_BANNER, hasBanner);
    }
}
