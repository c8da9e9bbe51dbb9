package com.valdanor.station.entity;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.dialog.DialogInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * A parcel as the station's lists and detail page get it from the server. The addressee's name,
 * mobile and the waybill code come masked; the real values are filled in on the device once the
 * operator reveals them (setRealName/Phone/WaybillCode) and are never sent back.
 */
public class BasePackageEntity {
    @SerializedName("package_id")
    private String packageId;
    @SerializedName("waybill_code")
    private String waybillCode;
    @SerializedName("wp_code")
    private String wpCode;
    @SerializedName("wp_name")
    private String wpName;
    @SerializedName("customer_name")
    private String customerName;
    @SerializedName("mobile")
    private String mobile;
    @SerializedName("pickup_code")
    private String pickupCode;
    @SerializedName("pickup_color")
    private PickUpColor pickUpColor;
    @SerializedName("waybill_status")
    private int waybillStatus;
    @SerializedName("waybill_status_desc")
    private String waybillStatusDesc;
    @SerializedName("waybill_status_color")
    private String waybillStatusColor;
    @SerializedName("time")
    private long time;
    @SerializedName("btn_list")
    private List<BtnEntity> btnList;
    @SerializedName("tag_list_list")
    private List<List<BannerStyleEntity>> tagListList;
    @SerializedName("records")
    private List<Record> records;

    private transient String realName;
    private transient String realPhone;
    private transient String realWaybillCode;

    public String getPackageId() {
        return packageId;
    }

    public String getWaybillCode() {
        return waybillCode;
    }

    public String getWpCode() {
        return wpCode;
    }

    public String getWpName() {
        return wpName;
    }

    public String getCustomerName() {
        return customerName;
    }

    public String getMobile() {
        return mobile;
    }

    public String getPickupCode() {
        return pickupCode;
    }

    public PickUpColor getPickUpColor() {
        return pickUpColor;
    }

    public int getWaybillStatus() {
        return waybillStatus;
    }

    public String getWaybillStatusDesc() {
        return waybillStatusDesc;
    }

    public String getWaybillStatusColor() {
        return waybillStatusColor;
    }

    public long getTime() {
        return time;
    }

    /**
     * Never null.
     */
    public List<BtnEntity> getBtn_list() {
        return btnList == null ? new ArrayList<BtnEntity>() : btnList;
    }

    /**
     * The rows of tags (first row, second row); never null, and no row is null.
     */
    public List<List<BannerStyleEntity>> getTagListList() {
        List<List<BannerStyleEntity>> rows = new ArrayList<>();
        if (tagListList != null) {
            for (List<BannerStyleEntity> row : tagListList) {
                rows.add(row == null ? new ArrayList<BannerStyleEntity>() : row);
            }
        }
        while (rows.size() < 2) {
            rows.add(new ArrayList<BannerStyleEntity>());
        }
        return rows;
    }

    public List<Record> getRecords() {
        return records == null ? new ArrayList<Record>() : records;
    }

    public String getRealName() {
        return realName;
    }

    public void setRealName(String realName) {
        this.realName = realName;
    }

    public String getRealPhone() {
        return realPhone;
    }

    public void setRealPhone(String realPhone) {
        this.realPhone = realPhone;
    }

    public String getRealWaybillCode() {
        return realWaybillCode;
    }

    public void setRealWaybillCode(String realWaybillCode) {
        this.realWaybillCode = realWaybillCode;
    }

    /**
     * Whether name, mobile and waybill code have all been revealed already.
     */
    public boolean hasAllInfo() {
        return !TextUtils.isEmpty(realName) && !TextUtils.isEmpty(realPhone) && !TextUtils.isEmpty(realWaybillCode);
    }

    /**
     * An action button on a parcel card; type tells which action it runs.
     */
    public static class BtnEntity {
        @SerializedName("type")
        public int type;
        @SerializedName("title")
        public String title;
        @SerializedName("title_color")
        public String title_color;
        @SerializedName("bg_color")
        public String bg_color;
        @SerializedName("border_color")
        public String border_color;
        @SerializedName("track_info")
        public Map<String, String> track_info;
    }

    /**
     * One line of the parcel's operation log.
     */
    public static class Record {
        @SerializedName("unique_id")
        private long uniqueId;
        @SerializedName("record_unique_id")
        public String recordUniqueId;
        @SerializedName("display")
        private String display;
        @SerializedName("desc")
        private String desc;
        @SerializedName("tips")
        private String tips;
        @SerializedName("time")
        private long time;
        @SerializedName("operate_type")
        private String operateType;
        @SerializedName("show_mobile_type")
        public String showMobileType;
        @SerializedName("out_mobile_text")
        private String outMobileText;
        @SerializedName("sub_display_list")
        private List<DialogInfo> subDisplayList;
        @SerializedName("image_id")
        public String imageId;
        @SerializedName("remedy_status")
        public int remedyStatus;

        public long getUniqueId() {
            return uniqueId;
        }

        public String getDisplay() {
            return display;
        }

        public String getDesc() {
            return desc;
        }

        public String getTips() {
            return tips;
        }

        public long getTime() {
            return time;
        }

        public String getOperateType() {
            return operateType;
        }

        public String getOutMobileText() {
            return outMobileText;
        }

        public List<DialogInfo> getSubDisplayList() {
            return subDisplayList;
        }
    }

    /**
     * How the pickup code is drawn: text colour and style, a solid or gradient background, border.
     */
    public static class PickUpColor {
        @SerializedName("text")
        public String text;
        @SerializedName("text_color")
        public String textColor;
        @SerializedName("text_style")
        public String textStyle;
        @SerializedName("background_color")
        public String backgroundColor;
        @SerializedName("start_color")
        public String startColor;
        @SerializedName("end_color")
        public String endColor;
        @SerializedName("border_color")
        public String borderColor;
    }
}
