package com.valdanor.pinduoduo.service.mallchat;

import android.content.Context;

import com.melvetor.android.common.cmt.CMTCallback;
import com.google.gson.JsonObject;
import com.valdanor.pinduoduo.foundation.Callback;
import com.valdanor.pinduoduo.foundation.DataCallback;
import com.valdanor.pinduoduo.foundation.ResultCallback;
import com.valdanor.router.ModuleService;

/**
 * Module service for sending mall chat messages, cards and coupon requests from outside chat.
 */
public interface IMallChatExternalService extends ModuleService {

    String ROUTE_APP_CHAT_MALL_SERVICE = "route_app_chat_mall_service";

    /**
     * 获取商品内的服务内容
     *
     * @param lifecycleProvider lifecycleProvider
     * @param goodsId           goodsId
     * @param cmtCallback       回调
     */
    void getGoodsServices(Object lifecycleProvider, String goodsId, CMTCallback cmtCallback);

    /**
     * Overloads are chosen at compile time by bean type, so a null argument needs a cast.
     */
    void sendMessage(MallSendMessageBean.CombinePayTextBean textMessage);

    void sendMessage(MallSendMessageBean.CombinePayGoodsCardBean goodsCardMessage);

    void requestCoupon(String couponId, Context context, ResultCallback<Boolean> couponCb);

    <T> void sendMessage(MallSendMessageBean.ExternalSendMessageModel<T> model);

    /**
     * The SKU card message is passed already Base64 encoded.
     */
    void sendSkuCard(String mallId, String goodsId, String messageBase64,
                     String skuID, Callback<Boolean> callback);

    /**
     * 发送模版消息
     *
     * @param mallId    　商城id
     * @param templateId　消息模板id
     * @param data      　消息数据
     * @param callback  　回调是否成功
     */
    void sendTemplateMessage(String mallId, String templateId, JsonObject data, DataCallback<Boolean> callback);

    /**
     * 发送组合消息
     *
     * @param mallId   消息发送方
     * @param data     消息内容
     * @param callback 是否发送成功回调
     */
    void sendMergePayCard(String mallId, JsonObject data, DataCallback<Boolean> callback);

}
