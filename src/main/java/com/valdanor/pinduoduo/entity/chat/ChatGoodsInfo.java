/*
 * Read-only goods summary that can turn itself into an OrderBarMessage for a given conversation
 * id. No setters exist, so the fields can only be filled by reflection.
 */
package com.valdanor.pinduoduo.entity.chat;

public class ChatGoodsInfo {

    private String thumb_url;
    private String goods_id;
    private String goods_name;
    private long min_on_sale_group_price;
    private int customer_num;

    public String getThumb_url() {
        return thumb_url;
    }

    public String getGoods_id() {
        return goods_id;
    }

    public String getGoods_name() {
        return goods_name;
    }

    public long getMin_on_sale_group_price() {
        return min_on_sale_group_price;
    }

    public int getCustomer_num() {
        return customer_num;
    }

    /**
     * Copies the goods fields onto a new message. Numbers become plain decimal strings with no
     * unit change, e.g. a price of 1990 becomes "1990" and 0 customers becomes "0". The goods name
     * fills both the goods name and the title.
     */
    public com.valdanor.pinduoduo.entity.im.message.OrderBarMessage toOrderBarMessage(String cid) {
        com.valdanor.pinduoduo.entity.im.message.OrderBarMessage orderBarMessage = new com.valdanor.pinduoduo.entity.im.message.OrderBarMessage();
        orderBarMessage.setCid(cid);
        orderBarMessage.setThumbUrl(getThumb_url());
        orderBarMessage.setCustomerNum(String.valueOf(getCustomer_num()));
        orderBarMessage.setGoodsId(getGoods_id());
        orderBarMessage.setGoodsName(getGoods_name());
        orderBarMessage.setPrice(String.valueOf(getMin_on_sale_group_price()));
        orderBarMessage.setTitle(getGoods_name());
        return orderBarMessage;
    }
}
