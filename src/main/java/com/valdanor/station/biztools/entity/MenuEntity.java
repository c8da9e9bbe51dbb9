/*
 * Serializable menu item: name, icon, url, type, a tracking map and an optional ext block. Fields
 * without annotations bind to JSON keys spelled exactly like the field names.
 */
package com.valdanor.station.biztools.entity;

import com.valdanor.station.biztools.send.RefreshTabNumEntity;

import java.io.Serializable;
import java.util.Map;

public class MenuEntity implements Serializable {
    // 功能名称
    public String name;
    // 图标
    public String icon;
    // 跳转链接
    public String url;
    // 功能类型
    public int type;

    public MenueExt ext;

    public Map<String, String> track_info;
    public String link_url;

    /**
     * Returns a new empty MenueExt when ext is null. That object is not stored, so each such call
     * creates a fresh one.
     */
    public MenueExt getExt() {
        return ext == null ? new MenueExt() : ext;
    }

    public static class MenueExt implements Serializable {
        // 兜底链接
        public String downgrade_link_url;
        public int red_point;
        public boolean red_point_show;
        public String shop_red_point;
        public RefreshTabNumEntity.TipRedDot tips_red_dot;
    }

}
