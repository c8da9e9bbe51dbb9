/*
 * Groups two fixed sets of playback scene labels: one for the page or surface a player appears on,
 * one for the business feature using it. Each constant carries the exact string that identifies
 * it. Being nested in an interface, both enums are implicitly public and static, and nothing here
 * ties a PageScene to a BizScene. There is no reverse lookup: Enum.valueOf matches the Java
 * constant name, not sceneName or bizName, so turning a received string back into a constant means
 * comparing against these fields.
 */
package com.valdanor.pdd_av_foundation.playcontrol.data;

public interface PlayScenes {

    /**
     * Scenes tied to the screen or surface hosting a player. DEFAULT_NONE is the only constant
     * whose string, "*", contains no letters.
     */
    enum PageScene {

        /**
         * 默认
         */
        DEFAULT_NONE("*"),

        BASE_PHOTO_BROWSER("base_photo_browser"),

        COMM_MALL_HOME("comm_mall_home"),

        DETAIL_VIDEO("detail_video"),

        /**
         * 商品详情
         */
        GOODS_DETAIL_HEAD("goods_detail_head"),

        MAIN_CARD("main_card"),

        MARKET_KOL("market_kol"),

        /**
         * 主页头部
         */
        HOMEPAGE_HEADER("homepage_header"),

        HOMEPAGE_BROWSER("homepage_browser"),

        /**
         * 商品列表页
         */
        MALL_GOODS_LIST("mall_goods_list"),

        /**
         * 主题页上传视频
         */
        PXQ_TOPIC_UPLOAD_VIDEO("pxq_topic_upload_video"),

        AV_LEGO_VIDEO("av_lego_video"),

        /**
         * 乐高好友视频场景
         */
        LEGO_FRIEND_VIDEO("lego_friend_video"),

        /**
         * 直播秒杀-视频
         */
        LEGO_LIVE_SPIKE("lego_live_spike"),

        LEGO_FEED_QUIZ("lego_feed_quiz"),

        /**
         * 乐高投票-视频
         */
        LEGO_FEED_VOTE("lego_feed_vote"),

        /**
         * 乐高音乐-视频
         */
        LEGO_FEED_MUSIC("lego_feed_music"),

        FIRST_VIDEO("first_video"),

        FOLLOW_NEXT_VIDEO("follow_next_video"),

        FOLLOW_FIRST_VIDEO("follow_first_video"),

        FOLLOW_TAB_LARGE_VIDEO("follow_tab_large_video"),

        MUSIC_PICT("music_pict"),


        NEXT_VIDEO("next_video"),

        BG_LIVE("bg_live"),

        /**
         * 直播悬浮视频(全屏)
         */
        LIVE_FULL_SCREEN("liveFullScreen"),

        /**
         * 直播悬浮视频(小窗)
         */
        LIVE_SMALL_WINDOW("liveSmallWindow"),
        /**
         * Camel-case values such as this one and the window variants after it differ from the
         * snake_case used above. Any string comparison against sceneName must match case exactly.
         */
        SMALL_WINDOW("smallWindow"),
        /**
         * rtc小窗
         */
        RTC_SMALL_WINDOW("rtcSmallWindow"),
        /**
         * Suffixed window and full-screen variants are separate constants with distinct strings,
         * so code that matches the plain value by equality does not match these.
         */
        RTC_SMALL_WINDOW_PDD("rtcSmallWindow_pdd"),
        /**
         * tx rtc小窗
         */
        RTC_SMALL_WINDOW_TX("rtcSmallWindow_tx"),
        /**
         * rtc全屏
         */
        RTC_FULL_SCREEN("rtcFullScreen"),
        RTC_FULL_SCREEN_PDD("rtcFullScreen_pdd"),
        /**
         * tx rtc全屏
         */
        RTC_FULL_SCREEN_TX("rtcFullScreen_tx"),

        /**
         * 进入前后台小窗
         */
        LIVE_SMALL_WINDOW_BACKGROUND("liveSmallWindow_background"),

        /**
         * 全局小窗
         */
        LIVE_SMALL_WINDOW_GLOBAL("liveSmallWindow_global"),

        /**
         * 直播间外小窗
         */
        LIVE_SMALL_WINDOW_OUTROOM("liveSmallWindow_outRoom"),

        /**
         * 直播-简易版本
         */
        LIVE_SIMPLE("live_simple");

        /**
         * Final and set once in the constructor, so each constant's string is fixed. No two
         * constants in this enum share a value, which keeps a string-to-constant search
         * unambiguous.
         */
        public final String sceneName;

        /**
         * Enum constructors are implicitly private, so the list above is the complete set of page
         * scenes.
         */
        PageScene(String sceneName) {
            this.sceneName = sceneName;
        }
    }

    /**
     * Scenes tied to the business feature that owns the playback, using the same
     * one-string-per-constant pattern as PageScene.
     */
    enum BizScene {

        /**
         * 聊天
         */
        APP_CHAT("app_chat"),
        APP_CHAT_CAMERA_PREVIEW("app_chat_camera_preview"),

        APP_PXG_TOPIC_VIDEO("app_pxg_topic_video"),

        /**
         * 朋友圈相册
         */
        APP_TIMELINE_ALBUM_VIDEO("app_timeline_album_video"),

        /**
         * 朋友圈评测卡
         */
        APP_TIMELINE_EVALUATE_VIDEO("app_timeline_evaluate_video"),

        APP_TIMELINE_MAGIC_VIDEO("app_timeline_magic_video"),

        /**
         * 朋友圈心情卡
         */
        APP_TIMELINE_MOOD_VIDEO("app_timeline_mood_video"),

        APP_TIMELINE_JOIN_ORDER_VIDEO("app_timeline_join_order_video"),

        /**
         * 朋友圈其他卡
         */
        APP_TIMELINE_DEFAULT("app_timeline_default"),

        /**
         * 视频浏览器
         */
        BUSINESS_INFO_BASE_BROWSER("business_info_base_browser"),

        /**
         * 评论页
         */
        BUSINESS_INFO_COMMENT_BROWSER("business_info_comment_browser"),

        /**
         * 评论
         */
        BUSINESS_INFO_COMMENT_PREVIEW("business_info_comment_preview"),

        BUSINESS_INFO_GOODS_PGC_LIST("business_info_goods_pgc_list"),

        BUSINESS_INFO_GOODS_PGC_BROWSER("business_info_goods_pgc_browser"),

        /**
         * H5视频
         */
        BUSINESS_INFO_H5_VIDEO("business_info_h5_video"),

        /**
         * 影像乐高
         */
        BUSINESS_INFO_LEGO_VIDEO("business_info_lego_video"),

        /**
         * 回放全屏
         */

        BUSINESS_INFO_PDD_LIVE_REPLAY_VIDEO_FULL("business_info_pdd_live_replay_video_full"),
        /**
         * 回放详情半屏
         * */
        BUSINESS_INFO_PDD_LIVE_REPLAY_VIDEO_PART("business_info_pdd_live_replay_video_part"),

        COMMENT_VIDEO_EDIT("comment_video_edit"),

        /**
         * 商品详情
         */
        GOODS_DETAIL("goods_detail"),

        H5_LIVE_VIDEO("h5_live_video"),

        /**
         * 影像H5原生视频
         */
        H5_NATIVE_VIDEO("h5_native_video"),

        /**
         * 直播回放小窗
         */
        LIVE_REPLAY_SMALL_WINDOW("live_replay_small_window"),

        /**
         * 影像直播
         */
        MAIN_LIVE("main_live"),

        /**
         * 收藏
         */
        PDD_FAVORITE_FEEDS("pdd_favorite_feeds"),

        PDD_MALL("pdd_mall"),

        /**
         * 搜索直播
         */
        SEARCH_LIVE_TAB("search_live_tab"),

        SEARCH_VIDEO("search_video"),

        BUSINESS_INFO_SHOP("business_info_shop"),
        APP_TIMELINE_MOOD_BROWSER_VIDEO("app_timeline_mood_browser_video"),

        QUICK_COMMENT("qiuck_comment"),

        MALL_COMMENT("mall_comment"),

        ALBUM_PREVIEW("album_preview"),

        PXQ_TIMELINE_VENDOR("pxq_timeline_vendor"),

        CAPTURE_MIX_CAMERA("capture_mix_camera"),

        GIFT("gift"),

        CHANNEL_TAB_VIDEO("channel_tab_video"),

        /**
         * 乐高直播Tab
         */
        LEGO_LIVE_TAB("lego_live_tab"),

        /**
         * 商城聊天回顾
         */
        MALL_CHAT_REPLAY("mall_chat_replay"),

        APP_TIMELINE_MALL_UPDATE_VIDEO("app_timeline_mall_update_video"),

        LIVE_TAB_VEGETABLE_AUDIO("live_tab_vegetable_audio"),

        PDD_VIDEOLIVE_PLAYER("pm_videolive_player"),

        PM_PUBLISH_LIVE("pm_publish_live"),

        PM_LIVE_PLAYER("pm_live_player"),

        PDD_MERCHANT_VIDEO("pdd_merchant_video"),
        BUSINESS_INFO_MOORE_VIDEO("business_info_moore_video"),

        /**
         * 直播Tab大图
         */
        LIVE_TAB_LARGE_VIDEO("live_tab_large_video"),

        TAB_SEARCH_VIDEO("tab_search_video"),

        /**
         * tab短剧
         */
        TAB_PLAYLET("tab_playlet"),

        SEARCH_RESULT_VIDEO("search_result_video"),
        SEARCH_RESULT_LIVE("search_result_live"),

        FOLLOW_AUTO_LIVE("follow_auto_live"),

        MALL_LIVE("mall_live"),

        /**
         * 直播简易版
         */
        SIMPLE_LIVE("simple_live"),

        PXQ_LIVE("pxq_live"),

        LOGISTICS_MONITOR("logistics_monitor"),

        /**
         * RTC直播
         */

        RTC_LIVE("rtclive"),

        /**
         * Here the lower-cased constant name happens to equal its string, but RTC_LIVE just above
         * maps to "rtclive" with no underscore. Code must therefore read bizName rather than
         * derive the value from name().
         */
        RTCLIVE_LOW_LATENCY("rtclive_low_latency"),
        /**
         * 敲开
         */
        KNOCK("knock"),

        /**
         * 商品视频
         */
        BUSINESS_INFO_GOODS_VIDEO("business_info_goods_video"),

        /**
         * 商品视频
         */
        BUSINESS_INFO_GOODS_LONG_VIDEO("business_info_goods_long_video"),

        /**
         * Numbered variants are distinct constants. Declaration order fixes ordinal() and values()
         * order, so inserting a constant shifts the ordinals of everything after it.
         */
        BUSINESS_INFO_PDD_LIVE_REPLAY_VIDEO_1("business_info_pdd_live_replay_video_1"),
        BUSINESS_INFO_PDD_LIVE_REPLAY_VIDEO_2("business_info_pdd_live_replay_video_2"),
        /**
         * The semicolon ending the constant list is required before the field and constructor that
         * follow.
         */
        VIDEO_EDIT("video_edit");

        /**
         * Final and assigned once per constant. As with PageScene, no two constants here share a
         * string.
         */
        public final String bizName;

        /**
         * Implicitly private, so only the constants declared above can exist.
         */
        BizScene(String bizName) {
            this.bizName = bizName;
        }
    }
}
