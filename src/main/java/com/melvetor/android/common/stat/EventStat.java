/*
 * Catalogue of tracking operations and predefined tracking events. OpType maps each operation to
 * the code string sent as the "op" parameter. TrackEvent pairs a page name, an OpType and an event
 * name to implement IEvent. TrackEvent.valueMap turns those three values into the parameter map
 * that EventTracker.report adds to its event builder. EventTracker compares op() against PERF, PV,
 * EPV and EVENT to decide filtering and extra parameters.
 */
package com.melvetor.android.common.stat;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves only as a namespace for the nested types and declares no methods of its own.
 */
public interface EventStat {

    /**
     * Abstraction over an operation, so IEvent.op() can return any implementation;
     * EventWrapper.toAd rejects any op that is not an OpType with an
     * UnsupportedOperationException.
     */
    interface OpCode {
        String code();
    }

    /**
     * Operation codes sent as the "op" value. CLICK_AD and IMPR_AD carry the same strings as CLICK
     * and IMPR ("click" and "impr"), so code() alone cannot tell an ad action from a plain one;
     * only the enum constant differs.
     */
    enum OpType implements OpCode {
        /**
         * 用户触发的任何行为说明：点击、触摸、拖动、长按等
         */
        CLICK("click"),
        /**
         * 手机系统事件/状态等
         */
        EVENT("event"),
        /**
         * App异常日志
         */
        @Deprecated
        APP_ERROR("error"),
        /**
         * 页面访问
         */
        PV("pv"),
        /**
         * 性能监测
         */
        PERF("perf"),
        /**
         * 曝光
         */
        IMPR("impr"),
        /**
         * 业务事件
         */
        EPV("epv"),
        /**
         * 双击
         */
        DBCLICK("dbclick"),
        /**
         * 点击广告
         */
        CLICK_AD("click"),
        /**
         * 广告曝光
         */
        IMPR_AD("impr"),
        /**
         * 粘贴
         */
        PASTE("paste"),
        RIGHT_SLIDE("right_slide"),
        LEFT_SLIDE("left_slide"),
        UP_SLIDE("up_slide"),
        DOWN_SLIDE("down_slide"),
        /**
         * 长按
         */
        PRESS("press");;

        /**
         * Set once per constant by the constructor and never reassigned; code() returns it
         * unchanged.
         */
        private String code;

        OpType(String code) {
            this.code = code;
        }

        @Override
        public String code() {
            return code;
        }

    }

    /**
     * 跟踪事件
     *
     */
    enum TrackEvent implements IEvent {
        /**
         * Each constant is (page name, operation, event name); an empty event name means valueMap
         * adds no "event" key for that constant.
         */
        OPT_ENTRY("index", OpType.CLICK, "opt_entry_clk"),
        /**
         * 首页快捷入口事件icon_clk
         */
        HOMEPAGE_QUICKENTRANCE("index", OpType.CLICK, "icon_clk"),
        /**
         * 快捷入口icon的曝光事件
         */
        HOMEPAGE_QUICKENTRANCE_IMPR("index", OpType.IMPR, ""),
        /**
         * Many constants from here on have an empty event name, so their map carries only
         * page_name and op; any further detail has to come from the map passed to
         * EventTracker.track or report.
         */
        HOMEPAGE_PRODUCT("index", OpType.CLICK, "goods_clk"),
        INDEX_OPT_DETAIL_CLICK("index", OpType.CLICK, ""),
        INDEX_OPT_DETAIL_CLICK_AD("index", OpType.CLICK_AD, ""),
        /**
         * 搜索框点击
         */
        SEARCH_VIEW_ONCLICK("search_result", OpType.EVENT, "search_view_onclick"),
        SEARCH_GOODS_CLICK("search_result", OpType.CLICK, ""),
        SEARCH_GOODS_CLICK_AD("search_result", OpType.CLICK_AD, ""),
        SEARCH_CORRECTED_QUERY_CLICK("search_result", OpType.CLICK, ""),
        SEARCH_CORRECTED_QUERY_IMPR("search_result", OpType.IMPR, ""),
        SEARCH_MALL_ADS_IMPR("search_result", OpType.IMPR_AD, ""),
        SEARCH_MALL_ADS_CLICK("search_result", OpType.CLICK_AD, ""),
        HOT_GOODS_CLICK("search_result", OpType.CLICK, ""),
        /**
         * 搜索入口点击事件
         */
        SEARCH_ENTRY("search", OpType.CLICK, "search_opt_clk"),
        SEARCH_GOODS_IMPR("search_result", OpType.IMPR, ""),
        SEARCH_GOODS_IMPR_AD("search_result", OpType.IMPR_AD, ""),
        /**
         * 搜索结果点击事件
         */
        SEARCH_CLICK_QUERY("search_result", OpType.CLICK, ""),
        PERSONAL_CLICK("personal", OpType.CLICK, ""),
        /**
         * 我的订单列表切换
         */
        ORDERS_TAB("my_order", OpType.CLICK, "tab_clk"),
        /**
         * 物流详情点击事件
         */
        ORDER_GOODS_EXPRESS("goods_express", OpType.CLICK, "rec_goods_clk"),
        /**
         * 成功创建订单使用事件create_order。
         */
        ORDER_CREATE_ORDER("order_checkout", OpType.EVENT, "create_order"),
        PDD_TRACE("", OpType.EVENT, "user_trace"),
        /**
         * 心水界面商品详情入口点击事件
         */
        FAVORITELIST_GOODS_DETAIL("likes", OpType.CLICK, ""),
        PROFILE_CLICK("personal_profile", OpType.CLICK, ""),
        /**
         * 店铺页头部心水按钮点击
         */
        MALL_HEADER_LIKE_BTN_CLICK("mall", OpType.CLICK, ""),
        /**
         * 首页底部的点击事件
         */
        HOMEPAGE_FOOTER("under_tab", OpType.CLICK, "under_tab_clk"),
        OPT_GOODS_CLICK("opt", OpType.CLICK, ""),
        OPT_GOODS_CLICK_AD("opt", OpType.CLICK_AD, ""),
        OPT_GOODS_IMPR("opt", OpType.IMPR, ""),
        OPT_GOODS_IMPR_AD("opt", OpType.IMPR_AD, ""),
        SUBJECTS_TAB_CLICK("subjects", OpType.CLICK, "subject_tab_clk"),
        /**
         * 通知点击事件
         */
        LOCAL_NOTIFICATION_CLICK("", OpType.CLICK, ""),
        /**
         * 通知消息曝光
         */
        LOCAL_NOTIFICATION_IMPR("", OpType.IMPR, ""),
        /**
         * 问题点击事件
         */
        CHAT_FAQ_CLICK("talk", OpType.CLICK, "question_clk"),
        /**
         * 点击稍等事件
         */
        CHAT_WAIT_BTN_CLICK("talk", OpType.CLICK, "wait_btn_clk"),
        /**
         * 点击发送订单事件
         */
        CHAT_SEND_ORDER_INFO_CLICK("talk", OpType.CLICK, ""),
        /**
         * 点击商品发送事件
         */
        CHAT_SEND_GOODS_INFO_CLICK("talk", OpType.CLICK, ""),
        /**
         * 店铺优惠券点击事件
         */
        MALL_COUPON_CLICK("mall", OpType.CLICK, ""),
        /**
         * 店铺商品点击事件
         */
        MALL_GOODS_CLICK("mall", OpType.CLICK, "mall_goods_clk"),
        /**
         * 聊天界面通知栏曝光事件
         */
        CHAT_PUSH_SHOW("", OpType.IMPR, "chat_push_show"),
        /**
         * 聊天界面通知栏点击事件
         */
        CHAT_PUSH_CLICK("", OpType.CLICK, "chat_push_clk"),
        /**
         * 分享的事件
         */
        SHARE_RESULT_EVENT("", OpType.EVENT, "share_result"),
        /**
         * 分享的事件
         */
        SHARE_BEFORE_EVENT("", OpType.EVENT, ""),
        GOODS_TOP_BANNER_CLICK("goods_detail", OpType.CLICK, "top_banner_clk"),
        GOODS_COMMENT_CLICK("goods_detail", OpType.CLICK, "comment_btn_clk"),
        GOODS_SKU_BTN_CLICK("goods_detail", OpType.CLICK, "sku_btn_clk"),
        GOODS_SPIKE_REMIND("goods_detail", OpType.CLICK, ""),
        /**
         * 商品详情页点击 收藏事件
         */
        GOODS_LIKE_BTN_CLICK("goods_detail", OpType.CLICK, ""),
        /**
         * 参与按钮点击事件
         */
        GOODS_JOIN_BTN_CLICK("goods_detail", OpType.CLICK, "join_btn_clk"),
        /**
         * 开团按钮点击事件
         */
        GOODS_OPEN_BTN_CLICK("goods_detail", OpType.CLICK, ""),
        GOODS_ICON_CLICK("goods_detail", OpType.CLICK, "icon_clk"),
        GOODS_POP_BTN_CLICK("goods_detail", OpType.CLICK, "pop_btn_clk"),
        /**
         * 商品曝光事件
         */
        GOODS_MAIN_IMPR("goods_detail", OpType.IMPR, ""),
        /**
         * 悬浮窗点击
         */
        PROMOTION_OVERFLOW_CLICK("", OpType.CLICK, "floating_window_clk"),
        /**
         * 活动页点击
         */
        PROMOTION_BANNER_CLICK("index", OpType.CLICK, "campaign_banner_clk"),
        /**
         * 聊天列表好友点击事件
         */
        CHAT_LIST_FRIENDS_CLK("new_chat_list", OpType.CLICK, ""),
        /**
         * 聊天列表好友曝光事件
         */
        CHAT_LIST_FRIENDS_IMPR("new_chat_list", OpType.IMPR, ""),
        /**
         * 聊天详情好友列表点击事件
         */
        CHAT_DETAIL_FRIEND_CLK("chat_detail_friends", OpType.CLICK, ""),
        /**
         * 好友请求曝光事件
         */
        FRIENDS_REQUEST_IMPR("my_friends", OpType.IMPR, ""),
        /**
         * 好友请求项点击事件
         */
        FRIENDS_REQUEST_ITEM_CLK("my_friends", OpType.CLICK, ""),
        REQUEST_ITEM_CLK("requesting_friends", OpType.CLICK, ""),
        /**
         * 联想地址点击事件
         */
        ADDRESS_SUGGESTION_CLK("addresses", OpType.CLICK, ""),
        /**
         * 获取地址点击事件
         */
        ADDRESS_LOCATION_BTN("addresses", OpType.CLICK, ""),
        /**
         * app启动
         */
        APP_START("", OpType.EVENT, ""),
        /**
         * app切前台
         */
        APP_RESUME("", OpType.EVENT, ""),
        /**
         * app暂停
         */
        APP_PAUSE("", OpType.EVENT, ""),
        APP_STOP("", OpType.EVENT, ""),
        ORDER_LIST_CANCEL_REASON("", OpType.CLICK, ""),
        HOMEPAGE_PRODUCT_IMPR_V2("index", OpType.IMPR, ""),
        HOMEPAGE_PRODUCT_CLICK_V2("index", OpType.CLICK, ""),
        MALL_GOODS_CATEGORY_CLICK("mall", OpType.CLICK, ""),
        CARD_CLICK("", OpType.CLICK, ""),
        FULL_BACK_CLICK("", OpType.CLICK, ""),
        HOMEPAGE_TAB_DBCLICK("under_tab", OpType.DBCLICK, ""),
        /**
         * The GENERAL_* constants leave both page name and event name empty, so they add only the
         * op code and rely on the caller's map for page and event details.
         */
        GENERAL_CLICK("", OpType.CLICK, ""),
        GENERAL_CLICK_AD("", OpType.CLICK_AD, ""),
        GENERAL_IMPR("", OpType.IMPR, ""),
        GENERAL_IMPR_AD("", OpType.IMPR_AD, ""),
        GENERAL_DBCLICK("", OpType.DBCLICK, "");

        /**
         * Page identifier written under the "page_name" key.
         */
        private String pageName;
        /**
         * Declared as OpCode, but every constant here passes an OpType; op() returns it and
         * valueMap writes its code().
         */
        private OpCode op;
        /**
         * Returned as stored by value(), and written under "event" only when non-empty.
         */
        private String event;

        /**
         * TrackEvent keeps IEvent's default localExtra and secureReport, so EventTracker.report
         * sends it with null extra params and setImmediate(false).
         */
        TrackEvent(String pageName, OpCode op, String event) {
            this.pageName = pageName;
            this.op = op;
            this.event = event;
        }

        @Override
        public OpCode op() {
            return op;
        }

        /**
         * Returns the stored event name, including an empty string; unlike valueMap it ignores the
         * PV override.
         */
        @Override
        public String value() {
            return event;
        }

        /**
         * Builds a fresh HashMap on every call, so callers can modify the result without affecting
         * the constant. For example, HOMEPAGE_FOOTER gives {page_name=under_tab, op=click,
         * event=under_tab_clk}, while SEARCH_GOODS_CLICK gives page_name=search_result and
         * op=click with no event key.
         */
        @Override
        public Map<String, String> valueMap() {
            Map<String, String> map = new HashMap<>();
            NullSafeOps.safeMapPut(map, "page_name", pageName);
            NullSafeOps.safeMapPut(map, "op", op.code());
            // A PV operation always reports event=page_show, overriding the constant's event name;
            // none of the constants listed above uses PV, so none of them currently reaches this
            // branch.
            if (OpType.PV.equals(op)) {
                NullSafeOps.safeMapPut(map, "event", "page_show");
            } else if (!TextUtils.isEmpty(event)) {
                NullSafeOps.safeMapPut(map, "event", event);
            }
            return map;
        }
    }

}
