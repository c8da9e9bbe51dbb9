/*
 * Plain holders for messages sent into mall chat. The text bean and the goods-card bean are filled
 * entirely through their constructors, and a generic model pairs a message type and target mall id
 * with a payload of any type.
 */
package com.valdanor.pinduoduo.service.mallchat;

public class MallSendMessageBean {

    public static class CombinePayTextBean {

        public String content;
        public int version;

        public CombinePayTextBean(String content, int version) {
            this.content = content;
            this.version = version;
        }
    }

    public static class CombinePayGoodsCardBean {

        public String goods;
        public String content;
        public String card_tag;
        public int show_sku;
        public String tag_hint;
        public int tag_hint_type;
        public String service_tags;
        public int version;

        public CombinePayGoodsCardBean(String goods, String content, String card_tag, int show_sku, String tag_hint, int tag_hint_type, String service_tags, int version) {
            this.goods = goods;
            this.content = content;
            this.card_tag = card_tag;
            this.show_sku = show_sku;
            this.tag_hint = tag_hint;
            this.tag_hint_type = tag_hint_type;
            this.service_tags = service_tags;
            this.version = version;
        }
    }

    /**
     * It has no constructor, so callers set msgType, toMallId and info directly. T lets the single
     * generic sendMessage entry point carry payloads of different shapes.
     */
    public static class ExternalSendMessageModel<T> {
        public int msgType;
        public String toMallId;
        public T info;
    }
}
