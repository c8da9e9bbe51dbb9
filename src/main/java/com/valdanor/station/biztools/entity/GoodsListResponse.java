/*
 * Gson model for a goods list. The result holds GoodsItem entries, a has_more flag, a jump URL and
 * two free-form maps, data and extend_fields. Each GoodsItem carries display text, price fields
 * and two tag lists. TextTag describes text labels with colors, size and tracking info, and
 * IconTag describes image labels with size and tracking info.
 */
package com.valdanor.station.biztools.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.HashMap;
import java.util.List;

/**
 ** goods list Response对象实体类
 */
public class GoodsListResponse extends StationBaseHttpEntity{

    /**
     * Stays null when the JSON has no result object.
     */
    @SerializedName("result")
    public GoodsListResult result;

    public static class GoodsListResult{
        @SerializedName("goods_list")
        public List<GoodsItem> goodsList;

        /**
         * Reads as false when has_more is absent.
         */
        @SerializedName("has_more")
        public boolean hasMore;

        /**
         * With default Gson settings, values in this map and in extendFields keep JSON shapes:
         * numbers arrive as Double, objects as LinkedTreeMap and arrays as ArrayList.
         */
        @SerializedName("data")
        public HashMap<String, Object> data;

        @SerializedName("jump_url")
        public String jumpUrl;

        // 扩展字段
        @SerializedName("extend_fields")
        public HashMap<String, Object> extendFields;
    }

    /**
     * The numeric fields are primitive long values, so a missing id, quantity or price reads as 0
     * and cannot be told apart from a real 0.
     */
    public static class GoodsItem{
        // 商品id
        @SerializedName("goods_id")
        public long goodsId;
        // 商品名
        @SerializedName("goods_name")
        public String goodsName;
        @SerializedName("quantity")
        public long quantity;

        // 促销信息
        @SerializedName("sales_tip")
        public String salesTip;
        // 商品图片地址
        @SerializedName("thumb_url")
        public String thumbUrl;
        // 按钮文案
        @SerializedName("shop_btn_text")
        public String shopBtnText;

        // 价格
        @SerializedName("price")
        public long  price;

        // 价格信息
        @SerializedName("price_info")
        public String priceInfo;

        // 价格前缀信息
        @SerializedName("price_prefix_info")
        public String pricePrefixInfo;

        /**
         * Stays null rather than empty when the key is absent. The same holds for iconTagList.
         */
        @SerializedName("text_tag_list")
        public List<TextTag> textTagList;

        @SerializedName("icon_tag_list")
        public List<IconTag> iconTagList;
    }

    // 标签组
    public static class TextTag {
        /**
         * Colors and transparent_degree arrive as raw strings and are not parsed in this class.
         */
        @SerializedName("tag_id")
        public long tagId;
        // 标签文案
        @SerializedName("text")
        public String text;
        // 标签文本色
        @SerializedName("text_color")
        public String textColor;
        // 标签背景色
        @SerializedName("back_ground_color")
        public String backgroundColor;
        // 标签链接
        @SerializedName("link_url")
        public String linkUrl;
        // 标签类型
        @SerializedName("type")
        public int type;
        // 标签背景宽度
        @SerializedName("width")
        public int width;
        // 标签背景高度
        @SerializedName("height")
        public int height;
        // 透明度
        @SerializedName("transparent_degree")
        public String transparentDegree;
        // 标签埋点字段
        @SerializedName("tag_track_info")
        public String tagTrackInfo;
        /**
         * tag_series and dynamic_tag_type are plain ints that read as 0 when absent.
         */
        @SerializedName("tag_series")
        public int tagSeries;
        @SerializedName("dynamic_tag_type")
        public int dynamicTagType;
    }

    // 图标组
    public static class IconTag {
        @SerializedName("icon_id")
        public long iconId;
        // 标签背景宽度
        @SerializedName("width")
        public int width;
        // 标签背景高度
        @SerializedName("height")
        public int height;
        // 标签埋点字段
        @SerializedName("tag_track_info")
        public String tagTrackInfo;
        // 标签图片
        @SerializedName("icon_url")
        public String iconUrl;
        @SerializedName("tag_series")
        public int tagSeries;
    }

}
