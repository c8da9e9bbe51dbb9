/*
 * Gson-mapped common card payload combining icon, title, subtitle, a goods block, nested styled
 * texts and buttons. It only carries data with no defaults, so every getter returns null when its
 * key was absent.
 */
package com.valdanor.pinduoduo.entity.chat;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class CommonCardMessage {

    private String icon;

    private String title;

    @SerializedName("goods_info")
    private CommonCardGoods goodsInfo;

    /**
     * Nested lists of CommonCardText; neither level is defaulted, so callers must null-check both.
     */
    @SerializedName("text_list")
    private List<List<CommonCardText>> textList;

    @SerializedName("btn_list")
    private List<CommonCardButton> btnList;

    @SerializedName("sub_title")
    private String subTitle;

    public String getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public CommonCardGoods getGoodsInfo() {
        return goodsInfo;
    }

    public List<List<CommonCardText>> getTextList() {
        return textList;
    }

    public List<CommonCardButton> getBtnList() {
        return btnList;
    }

    public String getSubTitle() {
        return subTitle;
    }
}
