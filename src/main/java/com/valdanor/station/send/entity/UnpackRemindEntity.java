/*
 * Plain holder of four strings, each mapped from its same-named JSON key: a remind dialog's
 * button, content and title, plus a remind_top text. Any missing key leaves its field null.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;

public class UnpackRemindEntity {

     /**
     * 对应的remind_dialog_btn节点
     */
    @SerializedName("remind_dialog_btn")
    public String remindDialogBtn;

    /**
     * 对应的remind_dialog_content节点
     */
    @SerializedName("remind_dialog_content")
    public String remindDialogContent;

    /**
     * 对应的remind_dialog_title节点
     */
    @SerializedName("remind_dialog_title")
    public String remindDialogTitle;
    
    /**
     * 对应的remind_top节点
     */
    @SerializedName("remind_top")
    public String remindTop;
    
}
