/*
 * Gson model for the station's personal-page info: result groups profile values, entry links and
 * nested blocks for the company WeChat mini program, app messages, chat, tips and device
 * management. Fields without @SerializedName bind to JSON keys spelled like the field name under
 * Gson's default naming, which is why several keep snake_case. Only CompanyWxEntity adds logic,
 * deciding whether its mini-program fields are usable.
 */
package com.valdanor.station.personal.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.personal.entity.tips.TipConfig;
import com.valdanor.station.uikit.widgets.slider.BannerLink;

import java.util.List;

/**
 * Desc：个人信息
 */
public class EggInfoResponse extends StationBaseHttpEntity {
    public EggInfoResult result;

    public static class EggInfoResult {
        public String name;// 名称
        public String mobile;// 手机号码
        public String station_code;// 站点code
        public String shop_url;
        public String courier_url;// 快递查询入口
        @SerializedName("invite_friend_title")
        public String inviteFriendTitle;//邀请好友标题
        @SerializedName("invite_friend_url")
        public String inviteFriendUrl;//邀请好友入口
        /**
         * Kept as a String, so the balance text is used as sent and is not parsed into a number
         * here.
         */
        public String balance;// 余额
        public int type;// 站点类型
        public String qr_code_url;// 二维码URL
        /**
         * Null when company_wx is absent, so check it before calling validMiniProgram.
         */
        public CompanyWxEntity company_wx;
        public int status;//站点状态
        public AppMessage app_message;
        public String material_manage;
        public String material_manage_title;// 电子资料管理标题
        public boolean material_manage_red_tip;
        public String my_wallet_url;// 我的钱包入口
        public String sms_recharge_url;// 短信充值入口
        @SerializedName("remain_sms_count")
        public String remainSmsCount;
        @SerializedName("sms_recharge_title")
        public String smsTitle;
        public String study_entrance;// 学习考试
        @SerializedName("station_bind_cp_company_url")
        public String stationBindCpCompanyUrl;// 绑定业务主体
        public ChatEntry chat;// 消息列表入口
        /**
         * Can be queried per scene through TipConfig.getTip, which returns null when no shown rule
         * matches.
         */
        @SerializedName("tip_info")
        public TipConfig tipInfo;//气泡配置
        public boolean show_contact_bd;//是否显示联系客户经理
        public ItemEntity device_manager;
    }

    public static class ChatEntry {
        @SerializedName("type")
        public int type;
        @SerializedName("url")
        public String url;
        @SerializedName("title")
        public String title;
    }

    public static class AppMessage {
        @SerializedName("list")
        public List<BannerLink> list;
        @SerializedName("unread")
        public String unread;
        @SerializedName("track_info")
        public TrackInfo trackInfo;
    }

    public static class TrackInfo {
        @SerializedName("page_el_sn")
        public String pageElSn;
    }

    public static class CompanyWxEntity {
        public String user_name;
        public String path;
        public String code_url;
        public int mini_program_type;

        /**
         * True only when user_name and path are both non-null and non-empty; code_url and
         * mini_program_type are not checked. For example, user_name "a" with path "" gives false.
         */
        public boolean validMiniProgram() {
            return !TextUtils.isEmpty(user_name) && !TextUtils.isEmpty(path);
        }
    }

    public static class ItemEntity {

        public String title;
        public String device_manager_url;
        public boolean show_red_dot;
    }
}
