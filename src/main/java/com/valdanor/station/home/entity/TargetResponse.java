/*
 * Models the home page target response. Its result holds to-do items, banners, menus, tab tip
 * counts, feature flags, extra info and a communicated to-do entry, all parsed from JSON keys that
 * match the field names.
 */
package com.valdanor.station.home.entity;

import com.valdanor.station.biztools.send.RefreshTabNumEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.uikit.widgets.slider.BannerEntity;

import java.util.List;
import java.util.Map;

public class TargetResponse extends StationBaseHttpEntity {
    public TargetResult result;

    /**
     * Keys missing from the JSON leave lists and objects null and the booleans false, so readers
     * must null-check before use.
     */
    public class TargetResult {
        public List<TargetItem> todo_list;
        //轮播banner
        public List<BannerEntity> banner_list;
        //菜单
        public List<MenuEntity> menu_list;
        public RefreshTabNumEntity.TabNumResult tip_info;
        //判断是否支持揽件
        public boolean show_pickup_task;
        public ExtInfo ext_info;
        public CommunicatedTodo communicated_todo;
        //是否灰色展示
        public boolean gray_theme_enable;
    }

    public class TargetItem {
        public String name;
        /**
         * Counts arrive as strings rather than numbers, so any arithmetic needs parsing first.
         */
        public String count;
        public String color;
        public String link_url;
        public String url;
        //埋点数据
        public Map<String, String> track_info;
    }

    public class CommunicatedItem {
        public String name;
        public String count;
        public String link_url;
    }

    public class CommunicatedTodo{
        public String name;
        public String count;
        public String link_url;
        public String url;
    }

    public class ExtInfo {
        public String md_manager;
        public SelfPost self_post;
    }

    public class SelfPost{
        public String name;
        public String guide_background_image_url;

    }

}
