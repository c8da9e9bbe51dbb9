/*
 * Holds one group-order entry (goods, price, thumbnail, group order id, counts) and turns it into
 * a GroupMessage for sharing in chat. Setters fill the values, and toGroupMessage reads them back
 * through the getters. It combines them with two string resources and a share URL template, and
 * builds a new message on each call.
 */
package com.valdanor.pinduoduo.entity.im;

import com.valdanor.pinduoduo.app_chat_api.R;
import com.valdanor.pinduoduo.basekit.util.PriceUtil;
import com.valdanor.pinduoduo.entity.im.message.GroupMessage;
import com.valdanor.pinduoduo.url.UploadUrls;
import com.valdanor.pinduoduo.util.ResourceUtil;

import java.io.Serializable;

public class GroupItem implements Serializable {
    private String goods_id;
    private String goods_name;
    /**
     * Kept as a raw long: toGroupMessage formats it through PriceUtil for the title but writes its
     * plain decimal text into the goods price field.
     */
    private long goods_price;
    private String group_order_id;
    private String order_sn;
    private long sold_quantity;
    private String thumb_url;
    private int wait_join_num;

    public GroupItem() {
    }

    public String getGoods_id() {
        return this.goods_id;
    }

    public void setGoods_id(String str) {
        this.goods_id = str;
    }

    public String getGoods_name() {
        return this.goods_name;
    }

    public void setGoods_name(String str) {
        this.goods_name = str;
    }

    public long getGoods_price() {
        return this.goods_price;
    }

    public void setGoods_price(long j) {
        this.goods_price = j;
    }

    public String getGroup_order_id() {
        return this.group_order_id;
    }

    public void setGroup_order_id(String str) {
        this.group_order_id = str;
    }

    public String getOrder_sn() {
        return this.order_sn;
    }

    public void setOrder_sn(String str) {
        this.order_sn = str;
    }

    public String getThumb_url() {
        return this.thumb_url;
    }

    public void setThumb_url(String str) {
        this.thumb_url = str;
    }

    public int getWait_join_num() {
        return this.wait_join_num;
    }

    public void setWait_join_num(int i) {
        this.wait_join_num = i;
    }

    /**
     * Builds a fresh message on every call and leaves this item unchanged. The title resource gets
     * the formatted price as its first argument and the goods name as its second, so the
     * resource's placeholders must follow that order.
     */
    public GroupMessage toGroupMessage() {
        GroupMessage groupMessage = new GroupMessage();
        String string = ResourceUtil.getString(R.string.im_title_share_group);
        String a = PriceUtil.formatPrice(getGoods_price());
        groupMessage.setImageUrl(getThumb_url());
        groupMessage.setTitle(String.format(string, new Object[]{a, getGoods_name()}));
        // The message content is the share URL template from UploadUrls, with the group order id
        // as its only format argument.
        groupMessage.setContent(String.format(UploadUrls.getInstance().getGroupShareUrl(), new Object[]{getGroup_order_id()}));
        groupMessage.setHint(ResourceUtil.getString(R.string.im_title_share_group_hint));
        groupMessage.setGroupOrderId(getGroup_order_id());
        groupMessage.setGoodsId(getGoods_id());
        groupMessage.setGoodsName(getGoods_name());
        // Price and sold quantity go in as unformatted decimal text. For example, a goods_price of
        // 1990 becomes "1990" here, unlike the formatted price in the title.
        groupMessage.setGoodsPrice(String.valueOf(getGoods_price()));
        groupMessage.setSoldQuantity(String.valueOf(getSold_quantity()));
        return groupMessage;
    }

    public long getSold_quantity() {
        return this.sold_quantity;
    }

    public void setSold_quantity(long j) {
        this.sold_quantity = j;
    }
}
