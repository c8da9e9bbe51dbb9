/*
 * Models one goods item as Gson fills it from JSON. Public snake_case fields take their JSON key
 * names, and private fields take the keys given in @SerializedName. Nested JSON objects land in
 * small nested holders or stay as raw JsonElement trees. A few fields are client-side state that
 * callers set, such as the transient displayed image URL. Several getters replace a null field
 * with an empty value and store it, so reads through them never see null. Identity is goods_id
 * alone, so collections treat two items with the same id as one.
 */
package com.valdanor.pinduoduo.entity;

import android.net.Uri;
import android.text.TextUtils;

import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.biztools.entity.GoodsListResponse.IconTag;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Goods {

    public static final int PRICE_TYPE_LONG = 0;
    public static final int PRICE_TYPE_STRING = 1;

    /**
     * Marked transient, so Gson neither reads it from JSON nor writes it; it holds only what
     * setDisplayedImageUrl last stored.
     */
    private transient String displayedImageUrl;
    /**
     * Mapped from the feedback_button object and reached through getFeedbackButton; its fields
     * have no accessors in this class.
     */
    public static class FeedbackButton {

        @SerializedName("left_image_url")
        private String leftImageUrl;

        @SerializedName("title")
        private String title;

        @SerializedName("right_image_url")
        private String rightImageUrl;

        @SerializedName("track_info")
        private Map<String, JsonElement> trackInfo;
    }

    /**
     * Mapped from creative_ad_info; a plain bean with no logic beyond its accessors.
     */
    public static class CreativeAdInfo {
        @SerializedName("image_url")
        private String imageUrl;

        @SerializedName("image_id")
        private String imageId;

        @SerializedName("title")
        private String title;

        public String getImageUrl() {
            return imageUrl;
        }

        public void setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
        }

        public String getImageId() {
            return imageId;
        }

        public void setImageId(String imageId) {
            this.imageId = imageId;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }


    /**
     * Starts at -1, and Gson runs Goods' no-arg constructor, so the value stays -1 when
     * normal_price is missing from the JSON; an absent price can then be told apart from a real 0.
     */
    public long normal_price = -1;
    public long market_price;
    public String hd_thumb_url;
    public String hd_thumb_wm;
    public String hd_url;
    public String image_url, image_wm;
    public String goods_id;
    public String goods_name;
    public String mall_id;
    public String mall_name;
    public String short_name;
    public String thumb_url, thumb_wm;
    public String long_thumb_url, long_thumb_wm;
    public int long_thumb_width, long_thumb_height;
    public long created_at;
    public long price;
    @SerializedName("quality")
    private long quality;
    public long sales;
    public String sales_tip;
    public String link_url, lucky_bucket;
    public String mall_style, logo;
    public String is_app, event_type;
    public long cnt;
    /**
     * Kept as raw JsonElement trees that callers parse themselves; getAd returns the ad tree
     * unchanged.
     */
    public JsonElement ext, ad;
    public long min_on_sale_group_price;
    public Group group;
    public long customer_num;
    public Friend friend;
    /**
     * Same -1 default as normal_price: it stays -1 when the JSON has no tag key.
     */
    public int tag = -1;

    @SerializedName("bought_cat_id")
    private int boughtCatId;

    private String country;

    @SerializedName("near_group")
    public NearbyGroup nearbyGroup;

    /**
     * These three back hasMallCoupon, isRelyProduct and getRelyProductSales; the two int flags
     * count as true only when they equal exactly 1.
     */
    private int has_mall_coupon;

    private int is_assist;

    private long assist_count;

    @SerializedName("feedback_button")
    private FeedbackButton feedbackButton;

    public String getDisplayedImageUrl() {
        return displayedImageUrl;
    }

    public void setDisplayedImageUrl(String displayedImageUrl) {
        this.displayedImageUrl = displayedImageUrl;
    }

    public long getQuality() {
        return quality;
    }

    public int getBoughtCatId() {
        return boughtCatId;
    }

    public FeedbackButton getFeedbackButton() {
        return feedbackButton;
    }

    private boolean isLongClick;

    public String getMallStyle() {
        return mall_style;
    }

    public void setMallStyle(String mallStyle) {
        this.mall_style = mallStyle;
    }

    @SerializedName("style_button")
    private StyleButton styleButton;

    public StyleButton getStyleButton() {
        return styleButton;
    }

    public void setStyleButton(StyleButton styleButton) {
        this.styleButton = styleButton;
    }

    @SerializedName("dislike_reason")
    private DislikeReasonEntity dislikeReasonEntity;

    public DislikeReasonEntity getDislikeReasonEntity() {
        return dislikeReasonEntity;
    }

    public void setDislikeReasonEntity(DislikeReasonEntity dislikeReasonEntity) {
        this.dislikeReasonEntity = dislikeReasonEntity;
    }

    /**
     * Creates and stores an empty Group when the JSON had none, so callers can read group fields
     * without a null check. The public group field stays null until this runs, which is why
     * checkCustomNumber, reading the field directly, does its own null check.
     */
    public Group getGroup() {
        if(group==null){
            group = new Group();
        }
        return group;
    }


    /**
     * Turns a missing country into "" and stores it, so getCountryLogo and other callers always
     * get a non-null string.
     */
    public String getCountry() {
        if (country == null) {
            country = "";
        }
        return country;
    }

    public boolean getLongClick() {
        return isLongClick;
    }

    public void setLongClick(boolean longClick) {
        isLongClick = longClick;
    }

    /**
     * Builds the flag image URL from a fixed prefix, the URL-encoded country and ".png"; for the
     * country "New Zealand" the tail is "New%20Zealand.png". A null or empty country returns ""
     * instead of a URL.
     */
    public String getCountryLogo() {
        if (!TextUtils.isEmpty(getCountry())) {
            return "http://images.example/nation/rect/" + Uri.encode(getCountry()) + ".png";
        } else {
            return "";
        }
    }
    /**
     * Only the exact value 1 counts; 0, 2 or a missing key all give false.
     */
    public boolean hasMallCoupon(){
        return has_mall_coupon == 1;
    }
    public boolean isRelyProduct(){
        return is_assist == 1;
    }
    public long getRelyProductSales(){
        return assist_count;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    /**
     * A non-static inner class, so each instance is tied to an enclosing Goods; width and height
     * have no accessors in this class.
     */
    public class HdUrlInfo{
        @SerializedName("width")
        private int width;

        @SerializedName("height")
        private int height;
    }

    @SerializedName("tag_list")
    private List<TagEntity> tagList;

    @SerializedName("creative_ad_info")
    private CreativeAdInfo creativeAdInfo;
    /**
     * When the list is null, stores and returns a new mutable ArrayList, so items a caller adds
     * stay attached to this Goods. Calling setTagList(null) brings back this lazy path.
     */
    public List<TagEntity> getTagList() {
        if (tagList == null) {
            tagList = new ArrayList<>();
        }
        return tagList;
    }

    public CreativeAdInfo getCreativeAdInfo() {
        return creativeAdInfo;
    }

    public void setCreativeAdInfo(CreativeAdInfo creativeAdInfo) {
        this.creativeAdInfo = creativeAdInfo;
    }

    public void setTagList(List<TagEntity> tagList) {
        this.tagList = tagList;
    }

    @SerializedName("type")
    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Kept as a raw JsonElement; its shape is not checked here.
     */
    @SerializedName(value = "data")
    private JsonElement data;

    public JsonElement getData() {
        return data;
    }

    public void setData(JsonElement data) {
        this.data = data;
    }

    /**
     * price_type and price_info are stored as given; nothing in this class links them to price or
     * normal_price.
     */
    @SerializedName("price_type")
    private int priceType;

    @SerializedName("price_info")
    private String priceInfo;

    public int getPriceType() {
        return priceType;
    }

    public String getPriceInfo() {
        return priceInfo;
    }

    public void setPriceType(int priceType) {
        this.priceType = priceType;
    }

    public void setPriceInfo(String priceInfo) {
        this.priceInfo = priceInfo;
    }

    @SerializedName("price_prefix_info")
    private String pricePrefix;

    public String getPricePrefix() {
        return pricePrefix;
    }

    public void setPricePrefix(String val) {
        pricePrefix = val;
    }

    /**
     * The same map reference is stored and returned, so a change made by one caller is seen by
     * every reader of this Goods.
     */
    @SerializedName("track_info")
    private Map<String, JsonElement> trackInfo;

    public void setTrackInfo(Map<String, JsonElement> trackInfo) {
        this.trackInfo = trackInfo;
    }

    public Map<String, JsonElement> getTrackInfo() {
        return trackInfo;
    }

    public JsonElement p_rec, p_search;

    public boolean need_ad_logo;

    /**
     * Returns a two-slot array of {image url, watermark}. If hd_thumb_url is null or empty, both
     * slots come from thumb_url and thumb_wm even when hd_thumb_wm is set, so the pair is never
     * mixed. For example, hd_thumb_url "" with hd_thumb_wm "w" gives {thumb_url, thumb_wm}.
     */
    public String[] getShowingImage() {
        String tmpHurl = hd_thumb_url;
        String tmpWurl = hd_thumb_wm;
        if (TextUtils.isEmpty(hd_thumb_url)) {
            tmpHurl = this.thumb_url;
            tmpWurl = this.thumb_wm;
        }
        return new String[]{tmpHurl, tmpWurl};
    }

    /**
     * Compares goods_id only, so two items with the same id but different names or prices are
     * equal. Two items with null ids are also equal, because TextUtils.equals treats two nulls as
     * equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        Goods goods = (Goods) o;

        return TextUtils.equals(this.goods_id, goods.goods_id);

    }

    /**
     * Kept consistent with equals: a null id hashes to 0, matching the rule that all null-id items
     * are equal.
     */
    @Override
    public int hashCode() {
        return goods_id != null ? SafeCalls.safeHashCode(goods_id) : 0;
    }

    /**
     * Prints only the id and the name, leaving every other field out of logs.
     */
    @Override
    public String toString() {
        return "Goods{" +
                "goods_id='" + goods_id + '\'' +
                ", goods_name='" + goods_name + '\'' +
                '}';
    }

    public JsonElement getAd() {
        return ad;
    }

    public void setNearbyGroup(NearbyGroup nearbyGroup) {
        this.nearbyGroup = nearbyGroup;
    }

    public NearbyGroup getNearbyGroup() {
        return this.nearbyGroup;
    }

    public String getGoodsId() {
        return goods_id;
    }

    /**
     * True when index equals customer_num, or when a group exists and its groupNum equals index;
     * for customer_num 3, index 3 gives true whatever the group holds. It reads the group field
     * rather than getGroup, so it never creates an empty Group.
     */
    public boolean checkCustomNumber(int index) {
        if (customer_num == index || (group!=null&&group.groupNum==index)) {
            return true;
        }
        return false;
    }

    public int realPosition;

    @SerializedName("special_text")
    private SpecialText goodsSpecialText;

    public SpecialText getGoodsSpecialText() {
        return goodsSpecialText;
    }

    @SerializedName("tag_style")
    private int tagStyle;

    public int getTagStyle() {
        return tagStyle;
    }

    public void setTagStyle(int tagStyle) {
        this.tagStyle = tagStyle;
    }

    @SerializedName("style_name")
    private String styleName;

    public String getStyleName() {
        return styleName;
    }

    public void setStyleName(String styleName) {
        this.styleName = styleName;
    }

    @SerializedName("style_url")
    private String styleUrl;

    public String getStyleUrl() {
        return styleUrl;
    }

    public void setStyleUrl(String styleUrl) {
        this.styleUrl = styleUrl;
    }

    /**
     * Icon tags use the IconTag type from the list response, either as one icon or as the
     * icon_list entries.
     */
    public IconTag icon;

    @SerializedName("icon_list")
    public List<IconTag> iconList;

    /**
     * Uses the same TagEntity type as tagList, so the same equality rules apply to it.
     */
    @SerializedName("action_tag")
    private Goods.TagEntity actionTag;

    public Goods.TagEntity getActionTag() {
        return actionTag;
    }

    public void setActionTag(Goods.TagEntity actionTag) {
        this.actionTag = actionTag;
    }

    public long time;
    /**
     * A tag mapped from tag_list entries or from action_tag. Equality and hash use only type, text
     * and textColor, so two tags that differ only in image, size, background colour or tracking
     * info count as the same tag.
     */
    public static class TagEntity {

        @SerializedName("specified_service_tag")
        private int specifiedServiceTag;

        public int getSpecifiedServiceTag() {
            return specifiedServiceTag;
        }

        @SerializedName("tag_track_info")
        private String tagTrackInfo;

        public String getTagTrackInfo() {
            return tagTrackInfo;
        }

        public void setTagTrackInfo(String tagTrackInfo) {
            this.tagTrackInfo = tagTrackInfo;
        }


        /**
         * These have no annotation, so Gson reads them from JSON keys named type and text.
         */
        private int type;
        private String text;
        @SerializedName("text_color")
        private String textColor;
        @SerializedName("url")
        private String tagImageUrl;
        @SerializedName("width")
        private int tagImageWidth;
        @SerializedName("height")
        private int tagImageHeight;

        public int getType() {
            return type;
        }

        public void setType(int type) {
            this.type = type;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }

        public String getTextColor() {
            return textColor;
        }

        public void setTextColor(String textColor) {
            this.textColor = textColor;
        }

        @SerializedName("bg_color")
        private String bgColor;

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            TagEntity tagEntity = (TagEntity) o;

            if (type != tagEntity.type) return false;
            // A null text matches only a null text; otherwise the two texts are compared through
            // SafeCalls.safeEquals.
            if (text != null ? !SafeCalls.safeEquals(text, (Object) tagEntity.text) : tagEntity.text != null)
                return false;
            return textColor != null ? SafeCalls.safeEquals(textColor, (Object) tagEntity.textColor) : tagEntity.textColor == null;

        }

        /**
         * Combines the same three fields as equals with the usual 31 multiplier; type 2 with null
         * text and textColor gives 31 * (31 * 2 + 0) + 0 = 1922.
         */
        @Override
        public int hashCode() {
            int result = type;
            result = 31 * result + (text != null ? SafeCalls.safeHashCode(text) : 0);
            result = 31 * result + (textColor != null ? SafeCalls.safeHashCode(textColor) : 0);
            return result;
        }

        public String getTagImageUrl() {
            return tagImageUrl;
        }

        public void setTagImageUrl(String tagImageUrl) {
            this.tagImageUrl = tagImageUrl;
        }

        public int getTagImageWidth() {
            return tagImageWidth;
        }

        public void setTagImageWidth(int tagImageWidth) {
            this.tagImageWidth = tagImageWidth;
        }

        public int getTagImageHeight() {
            return tagImageHeight;
        }

        public void setTagImageHeight(int tagImageHeight) {
            this.tagImageHeight = tagImageHeight;
        }

        public String getBgColor() {
            return bgColor;
        }

        public void setBgColor(String bgColor) {
            this.bgColor = bgColor;
        }
    }


    /**
     * Mapped from hd_url_info into the inner HdUrlInfo holder.
     */
    @SerializedName("hd_url_info")
    private HdUrlInfo hdUrlInfo;

    public HdUrlInfo getHdUrlInfo() {
        return hdUrlInfo;
    }

    public void setHdUrlInfo(HdUrlInfo hdUrlInfo) {
        this.hdUrlInfo = hdUrlInfo;
    }
}
