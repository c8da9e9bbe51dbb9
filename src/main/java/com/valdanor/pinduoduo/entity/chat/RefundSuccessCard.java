/*
 * Mutable bean for a refund-success card: title, goods id, name and thumbnail, order and
 * after-sales ids, and four long amounts. Each amount is stored on its own. refundTotalAmount is
 * never computed from refundAmount and returnCouponAmount, so code that changes a part must also
 * set the total. No unit or currency conversion happens here.
 */
package com.valdanor.pinduoduo.entity.chat;

/**
 * 退款成功卡片实体
 */
public class RefundSuccessCard {

    private String title;

    /**
     * Spelled goodsID with a capital ID, and its accessors use the same spelling.
     */
    private String goodsID;
    private String goodsName;
    private long totalAmount;

    private String goodsThumbUrl;
    private String orderSequenceNo;
    private String afterSalesId;
    /**
     * Kept as the long value given; no rounding or scaling is applied.
     */
    private long refundAmount;
    private long returnCouponAmount;
    private long refundTotalAmount;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getGoodsID() {
        return goodsID;
    }

    public void setGoodsID(String goodsID) {
        this.goodsID = goodsID;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public long getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(long totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getGoodsThumbUrl() {
        return goodsThumbUrl;
    }

    public void setGoodsThumbUrl(String goodsThumbUrl) {
        this.goodsThumbUrl = goodsThumbUrl;
    }

    public String getOrderSequenceNo() {
        return orderSequenceNo;
    }

    public void setOrderSequenceNo(String orderSequenceNo) {
        this.orderSequenceNo = orderSequenceNo;
    }

    public String getAfterSalesId() {
        return afterSalesId;
    }

    public void setAfterSalesId(String afterSalesId) {
        this.afterSalesId = afterSalesId;
    }

    public long getRefundAmount() {
        return refundAmount;
    }

    public void setRefundAmount(long refundAmount) {
        this.refundAmount = refundAmount;
    }

    public long getReturnCouponAmount() {
        return returnCouponAmount;
    }

    public void setReturnCouponAmount(long returnCouponAmount) {
        this.returnCouponAmount = returnCouponAmount;
    }

    public long getRefundTotalAmount() {
        // Returns the stored total only; nothing here adds up the parts.
        return refundTotalAmount;
    }

    public void setRefundTotalAmount(long refundTotalAmount) {
        this.refundTotalAmount = refundTotalAmount;
    }
}
