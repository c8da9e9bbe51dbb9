/*
 * Holds one failed push record as Gson maps it from the list response's snake_case keys. It also
 * carries a selection flag, with no serialized name, which the list screen reads and toggles.
 */
package com.valdanor.station.fail;

import com.google.gson.annotations.SerializedName;

public class FailItem {

    public FailItem() {
    }

    @SerializedName("detail_id")
    public String detailId;
    @SerializedName("start_id")
    public String startId;
    @SerializedName("wp_name")
    public String wpName;
    @SerializedName("wp_code")
    public String wpCode;
    @SerializedName("waybill_code")
    public String waybillCode;
    @SerializedName("fail_type")
    public int failType;
    @SerializedName("fail_type_desc")
    public String failTypeDesc;
    @SerializedName("fail_reason")
    public String failReason;
    @SerializedName("receiver_name")
    public String receiverName;
    @SerializedName("receiver_mobile")
    public String receiverMobile;

    /**
     * Starts false, so each row parsed from a response shows unchecked until a tap or select-all
     * sets it.
     */
    private boolean selected = false;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
