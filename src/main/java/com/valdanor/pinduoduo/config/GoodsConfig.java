/*
 * Holds page sizes for goods lists behind a lazily created static instance that setGoodsConfig can
 * replace. Each getter substitutes a default when the stored value is unset.
 */
package com.valdanor.pinduoduo.config;

public class GoodsConfig {

    private static GoodsConfig sGoodsConfig;

    private int page_size;

    private int cat_page_size;

    private int home_single_page_size;

    public static GoodsConfig getGoodsConfig() {
        if (sGoodsConfig == null) {
            sGoodsConfig = new GoodsConfig();
        }
        return sGoodsConfig;
    }

    public static void setGoodsConfig(GoodsConfig sGoodsConfig) {
        GoodsConfig.sGoodsConfig = sGoodsConfig;
    }

    public static int getPageSize() {
        return getGoodsConfig().getPage_size();
    }

    /**
     * Any value below 1, including the zero an unset field holds, is replaced by 20 and written
     * back. Later calls therefore return 20 directly.
     */
    public int getPage_size() {
        // add default value
        if (page_size < 1) {
            page_size = 20;
        }
        return page_size;
    }

    public void setPage_size(int page_size) {
        this.page_size = page_size;
    }

    /**
     * Same repair as getPage_size, with a default of 50 that is also stored in the field.
     */
    public int getCatPageSize() {
        if (cat_page_size < 1) {
            cat_page_size = 50;
        }

        return cat_page_size;
    }

    /**
     * Only exactly zero maps to 40, and nothing is stored. A negative value such as -5 is returned
     * unchanged.
     */
    public int getHomeSinglePageSize() {
        if (home_single_page_size == 0) {
            return 40;
        } else {
            return home_single_page_size;
        }
    }
}
