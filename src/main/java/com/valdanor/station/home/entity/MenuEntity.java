/*
 * Describes one serializable menu entry: its display fields, link targets, type, tracking data,
 * and an extension block for red-dot and fallback-link data.
 */
package com.valdanor.station.home.entity;

import com.valdanor.station.biztools.send.RefreshTabNumEntity;

import java.io.Serializable;
import java.util.Map;

public class MenuEntity implements Serializable {
    //名称
    public String name;
    //图标
    public String icon;
    //跳转地址
    public String url;
    public String link_url;
    //跳转类型
    public int type;
    //扩展参数(红点等)
    public MenueExt ext;
    //埋点数据
    public Map<String, String> track_info;

    /**
     * A missing ext yields a fresh, empty MenueExt (0, false and nulls) that isn't stored. Callers
     * can read it without a null check, but any changes made to it are lost.
     */
    public MenueExt getExt() {
        return ext == null ? new MenueExt() : ext;
    }


    public static class MenueExt implements Serializable{
        /**
         * 红点类型
         */
        public int red_point;
        public String shop_red_point;

        public boolean red_point_show;

        /**
         * 降级链接
         */
        public String downgrade_link_url;

        /**
         * 提示红点
         */
        public RefreshTabNumEntity.TipRedDot tips_red_dot;
    }
}
