package com.valdanor.pinduoduo.entity.im.message;

/**
 * The order-bar message a chat sends for a goods item (ChatGoodsInfo.toOrderBarMessage): the
 * conversation, the goods and its group price and size, as display strings.
 */
public class OrderBarMessage {
    private String cid;
    private String thumbUrl;
    private String customerNum;
    private String goodsId;
    private String goodsName;
    private String price;
    private String title;

    public void setCid(String cid) {
        this.cid = cid;
    }

    public void setThumbUrl(String thumbUrl) {
        this.thumbUrl = thumbUrl;
    }

    public void setCustomerNum(String customerNum) {
        this.customerNum = customerNum;
    }

    public void setGoodsId(String goodsId) {
        this.goodsId = goodsId;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
