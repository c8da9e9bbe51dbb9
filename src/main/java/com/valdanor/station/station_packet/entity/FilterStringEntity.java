package com.valdanor.station.station_packet.entity;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * One filter option as served in a filter list: the value sent back as the filter value, the text
 * shown, its button type (1 a multi-select button, 0 a single-choice option, -1 a disabled entry
 * that only shows toastText) and its tracking info. select, index and scene are local UI state.
 */
public class FilterStringEntity {
    /** "-1" until set: the "no filter" value the lists' labels and requests read. */
    @SerializedName("value")
    private String value = "-1";

    @SerializedName("desc")
    private String desc;

    @SerializedName("button_type")
    public int buttonType;

    /** A date-range option's in-cabinet range (FilterDateHolder), epoch milliseconds. */
    @SerializedName("in_cabinet_start_date")
    public long in_cabinet_start_date;

    @SerializedName("in_cabinet_end_date")
    public long in_cabinet_end_date;

    @SerializedName("toast_text")
    public String toastText;

    @SerializedName("track_info")
    public Map<String, String> track_info;

    private transient boolean select;

    private transient int index;

    private transient int scene;

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getButtonType() {
        return buttonType;
    }

    public void setMultiButton() {
        this.buttonType = 1;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getScene() {
        return scene;
    }

    public void setScene(int scene) {
        this.scene = scene;
    }
}
