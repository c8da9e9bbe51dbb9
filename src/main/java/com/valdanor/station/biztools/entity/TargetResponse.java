package com.valdanor.station.biztools.entity;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.station.biztools.send.RefreshTabNumEntity;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.uikit.widgets.slider.BannerEntity;

import java.util.List;
import java.util.Map;

public class TargetResponse extends StationBaseHttpEntity {

    /**
     * With no annotation, this binds to the JSON key result by field name. Most snake_case fields
     * below bind the same way.
     */
    public TargetResult result;

    @SerializedName("village_invite_v2")
    public VillageInvite villageInviteV2;

    /**
     * The result is kept as any JSON shape, whether object, array or primitive.
     */
    public static class VillageInvite {
        @SerializedName("result")
        public JsonElement result;
    }

    public class TargetResult {
        public List<TargetItem> todo_list;
        public List<BannerEntity> banner_list;

        /**
         * Reuses RefreshTabNumEntity.TabNumResult for the tab tip counts.
         */
        public RefreshTabNumEntity.TabNumResult tip_info;
        public ExtInfo ext_info;
        public CommunicatedTodo communicated_todo;
        public List<MenuEntity> menu_list;
        public boolean show_pickup_task;

        /**
         * Reads false when gray_theme_enable is absent.
         */
        public boolean gray_theme_enable;
        //是否是内存缓存数据
        public transient boolean isCache = false;
    }

    public class CommunicatedTodo {
        public String name;
        public String count;
        public String url;
        public String link_url;
    }

    public class TargetItem {
        public String color;
        public String count;
        public String name;
        public String url;
        public String link_url;
        public Map<String, String> track_info;
    }

    public class ExtInfo {
        /**
         * The JSON key newuser_guide_popover maps to a field with a different name, so the
         * annotation must stay.
         */
        @SerializedName("newuser_guide_popover")
        public UserGuidePopover userGuide;
        public String md_manager;
        public SelfPost self_post;
        @SerializedName("tab_activity")
        public TabActivity tab_activity;
    }

    /**
     * Both icon_url and icon_url_v2 are kept; this class does not choose between them.
     */
    public static class TabActivity {
        // icon 图片链接地址
        @SerializedName("icon_url")
        public String icon_url;
        // icon 图片链接地址
        @SerializedName("icon_url_v2")
        public String icon_url_v2;
        // 图片宽度
        @SerializedName("width")
        public int width;
        // 图片高度
        @SerializedName("height")
        public int height;
        // 名称
        @SerializedName("name")
        public String name;
        // 点击链接
        @SerializedName("link_url")
        public String link_url;
    }

    public static class SelfPost{
        public String name;
        public String guide_background_image_url;
    }

    public static class UserGuidePopover {

        @SerializedName("jump_link_url")
        public String jumpLinkUrl;

        @SerializedName("track_info")
        public Map<String, String> trackInfo;

        @SerializedName("icon_url")
        public String iconUrl;

    }
}
