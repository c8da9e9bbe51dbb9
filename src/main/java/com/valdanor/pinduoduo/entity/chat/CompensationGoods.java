/*
 * Read-only holder of group, SKU and goods ids as strings; without setters the values can only be
 * filled by reflection.
 */
package com.valdanor.pinduoduo.entity.chat;

public class CompensationGoods {
    private String group_id;
    private String sku_id;
    private String goods_id;

    public String getGroup_id() {
        return group_id;
    }

    public String getSku_id() {
        return sku_id;
    }

    public String getGoods_id() {
        return goods_id;
    }
}
