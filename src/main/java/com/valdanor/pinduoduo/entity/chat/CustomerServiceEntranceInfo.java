/*
 * Gson-mapped customer-service entry card with a title, title icon, hint and a list of buttons,
 * each carrying icon, texts, a click action and a type code. getBtnList swaps a missing list for
 * an empty one so callers can iterate directly, while the other getters may return null.
 */
package com.valdanor.pinduoduo.entity.chat;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class CustomerServiceEntranceInfo {

    /**
     * 卡片标题图标
     */
    @SerializedName("title_icon")
    private String titleIcon;

    /**
     * 卡片标题
     */
    private String title;

    /**
     * bottom hint
     */
    private String hint;

    /**
     * 卡片按钮列表
     */
    @SerializedName("btn_list")
    private List<BtnInfo> btnList;

    public String getTitle() {
        return title;
    }

    public String getTitleIcon() {
        return titleIcon;
    }

    public String getHint() {
        return hint;
    }

    /**
     * The empty list is stored in the field, so later calls return the same instance and anything
     * a caller adds to it stays.
     */
    public List<BtnInfo> getBtnList() {
        if (btnList == null) {
            btnList = new ArrayList<>(0);
        }
        return btnList;
    }

    /**
     * Button entry of the card; its type code is compared against the TYPE_ constants below.
     */
    public static class BtnInfo {

        /**
         * 机器人客服
         */
        public static final int TYPE_ROBOT_SERVICE = 0;

        /**
         * 人工客服
         */
        public static final int TYPE_ARTIFICIAL_SERVICE = 1;

        /**
         * 联系客服热线
         */
        public static final int TYPE_HOTSLINE_SERVICE = 2;
        /**
         * 卡片按钮图标
         */
        private String icon;

        /**
         * 卡片按钮文案
         */
        private String text;

        /**
         * 卡片按钮sub文案
         */
        @SerializedName("sub_text")
        private String subText;

        /**
         * 卡片按钮跳转地址
         */
        @SerializedName("click_action")
        private ClickAction clickAction;

        /**
         * A missing key leaves 0, which equals TYPE_ROBOT_SERVICE, so an absent type reads as the
         * robot case.
         */
        private int type;

        public String getIcon() {
            return icon;
        }

        public String getText() {
            return text;
        }

        public String getSubText() {
            return subText;
        }

        public ClickAction getClickAction() {
            return clickAction;
        }

        public int getType() {
            return type;
        }
    }
}
