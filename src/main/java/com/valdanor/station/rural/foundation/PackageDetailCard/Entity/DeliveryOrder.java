/*
 * Gson model of one package order row as the server sends it, reused by the list cards and the
 * detail page. JSON keys map to fields through their annotations; fields without one use their
 * Java name as the key, and transient fields are never read from or written to JSON. Alongside the
 * server data it carries view state that the UI sets, such as the selected, checked and open flags
 * and a list position.
 */
package com.valdanor.station.rural.foundation.PackageDetailCard.Entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.rural.foundation.PackageDetailCard.PackageDetailCardModel;
import com.valdanor.station.rural.foundation.label.RuralLabelDtoEntity;

import java.util.List;

public class DeliveryOrder {

    @SerializedName("can_sign")
    public boolean canSign;
    @SerializedName("package_id")
    public String packageId;
    /**
     * Numeric flags such as this one stay 0 when the key is absent from the JSON.
     */
    @SerializedName("retention_tag")
    public int retentionTag;
    @SerializedName("return_reason")
    public String returnReason;
    @SerializedName("site_order_status")
    public String siteOrderStatus;
    @SerializedName("remark")
    public String remark;
    @SerializedName("print_tag")
    public int printTag;
    @SerializedName("fail_tag")
    public int failTag;
    @SerializedName("fail_tag_desc")
    public String failTagDesc;

    @SerializedName("action_desc")
    public String actionDesc;


    @SerializedName("status_desc_color")
    public String statusDescColor;

    @SerializedName("site_order_sn")
    public String siteOrderSn;
    @SerializedName("site_code")
    public String siteCode;

    @SerializedName("shipping_icon")
    public String shippingIcon;
    @SerializedName("send_time")
    public String sendTime;
    @SerializedName("detail_address")
    public String detailAddress;
    @SerializedName("site_name")
    public String siteName;
    // 提货码
    @SerializedName("pick_code")
    public String pickCode;
    @SerializedName("receiver_mobile")
    public String receiverMobile;
    @SerializedName("receiver_name")
    public String receiverName;

    // 运单号
    @SerializedName("tracking_number")
    public String trackingNumber;

    @SerializedName("label_list")
    public List<RuralLabelDtoEntity> labelList;
    @SerializedName("delivery_order_sn")
    public String deliveryOrderSn;

    @SerializedName("button_list")
    public List<PackageDetailCardModel> buttonList;
    @SerializedName("operator_code")
    public String operatorCode;
    @SerializedName("operator_name")
    public String operatorName;
    @SerializedName("signer_name")
    public String signerName;

    @SerializedName("delivery_order_status")
    public String deliveryOrderStatus;
    @SerializedName("first_receiver_name")
    public String firstReceiverName;

    @SerializedName("status_desc")
    public String statusDesc;
    @SerializedName("provider_name")
    public String providerName;
    @SerializedName("delivery_order_status_desc")
    public String deliveryOrderStatusDesc;


    @SerializedName("courier_name")
    public String courierName;
    @SerializedName("courier_code")
    public String courierCode;
    @SerializedName("provider_code")
    public String providerCode;
    @SerializedName("shipping_code")
    public String shippingCode;
    @SerializedName("shipping_name")
    public String shippingName;
    @SerializedName("order_type")
    public int orderType;

    @SerializedName("gmt_modified")
    public String gmtModified;
    @SerializedName("action_time")
    public String actionTime;
    @SerializedName("return_time")
    public String returnTime;
    @SerializedName("sign_time")
    public String signTime;
    @SerializedName("in_cabinet_time")
    public String inCabinetTime;
    @SerializedName("column_name")
    public String columnName;
    /**
     * Gson builds this class through its no-arg constructor, so when the key is missing this keeps
     * true rather than false.
     */
    @SerializedName("allow_complete_mobile")
    public boolean allowCompleteMobile = true;
    @SerializedName("show_no_pick_code")
    public boolean showNoPickCode;

    /**
     * With no annotation, Gson uses the key remarkText. The empty-string start keeps the field
     * non-null unless the JSON carries an explicit null. signText and tipText follow the same
     * rule.
     */
    public String remarkText = "";

    public String signText = "";

    public String tipText = "";

    /**
     * The JSON key is remove, not removed.
     */
    @SerializedName("remove")
    public boolean removed;

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * This is private but not transient, so Gson still reads and writes it under the key selected.
     * It is independent of isChecked, and the two must be set separately.
     */
    private boolean selected;

    public boolean isChecked() {
        return isChecked;
    }

    public void setChecked(boolean checked) {
        isChecked = checked;
    }

    private boolean isChecked = false;
    /**
     * This is transient, so every freshly parsed order starts with it false and it never reaches
     * outgoing JSON.
     */
    public transient boolean isItemWithChildOpen = false;

    /**
     * Unlike the transient flags around it, this is serialized under the key visible.
     */
    public boolean visible = false;
    /**
     * It starts at -1 and, being transient, is -1 again on every parsed copy until the UI assigns
     * it.
     */
    public transient int position = -1;

    public void setRemarkText(String remarkText) {
        this.remarkText = remarkText;
    }

    public void setSignText(String signText) {
        this.signText = signText;
    }

    public transient boolean isOpen = false;

    /**
     * Set on every card of a search by a four-digit pickup-code suffix; the card then marks the
     * last four digits of the mobile.
     */
    public transient boolean loading = false;

}
