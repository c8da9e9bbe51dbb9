/*
 * Holds one customer card as parsed by Gson: name, mobile, id, tags, the customer's packages as
 * Communicate entries and the buttons sent by the server. getBtnList builds a display list from
 * those buttons and adds a local phone button when showPhone is set. select and showPhone are view
 * state that code sets after parsing.
 */
package com.valdanor.station.communicated.entities;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.entity.BasePackageEntity;
import com.valdanor.station.entity.BannerStyleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class ContractCardEntity {

    @SerializedName("customer_name")
    public String customerName;

    // 新客户标签
    @SerializedName("new_customer")
    public BannerStyleEntity newCustomerTag;
    @SerializedName("communicates")
    private List<Communicate> communicates;
    @SerializedName("btn_list")
    private List<BasePackageEntity.BtnEntity> btnList;
    @SerializedName("tag_list")
    private List<BannerStyleEntity> tagList;
    @SerializedName("mobile")
    public String mobile;
    @SerializedName("id")
    public String id;
    /**
     * transient, so Gson neither reads nor writes it; it stays false after parsing until code sets
     * it.
     */
    public transient boolean showPhone;
    /**
     * Starts true; Gson keeps this initializer when the key is absent, since the class has an
     * implicit no-arg constructor.
     */
    public boolean optional = true;
    private boolean select;

    /**
     * Builds a new list on every call, so the added entry never lands in the stored btnList and
     * repeated calls do not stack buttons. Example: two server buttons with showPhone true give
     * three entries, while btnList still holds two.
     */
    public List<BasePackageEntity.BtnEntity> getBtnList() {
        List<BasePackageEntity.BtnEntity> copyList;
        if (btnList == null) {
            copyList = new ArrayList<>();
        } else {
            copyList = new ArrayList<>(btnList);
        }
        if (showPhone) {
            BasePackageEntity.BtnEntity btnEntity = new BasePackageEntity.BtnEntity();
            btnEntity.type = -1;
            btnEntity.title = "查看电话";
            btnEntity.bg_color = "#E53B43";
            btnEntity.title_color = "#FFFFFFFF";
            btnEntity.track_info = new HashMap<>();
            NullSafeOps.safeMapPut(btnEntity.track_info, "page_el_sn", "6366152");
            copyList.add(btnEntity);
        }
        return copyList;
    }

    /**
     * Null reads as an immutable empty list, which rejects additions; otherwise the stored list
     * itself is returned, so changes made by callers alter this entity.
     */
    public List<Communicate> getCommunicates() {
        if (communicates == null) {
            return Collections.emptyList();
        }

        return communicates;

    }

    /**
     * Unlike getCommunicates, this returns null when the key was absent.
     */
    public List<BannerStyleEntity> getTagList() {
        return tagList;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    @Override
    public String toString() {
        return "ContractCardEntity{" +
                "id='" + id + '\'' +
                ", customerName='" + customerName + '\'' +
                ", newCustomerTag=" + newCustomerTag +
                ", communicates=" + communicates +
                '}';
    }

    public static class Communicate {
        // 包裹id
        @SerializedName("package_id")
        public String id;
        // 运单号
        @SerializedName("waybill_code")
        public String waybillCode;

        @SerializedName("wp_code")
        public String wpCode;
        @SerializedName("wp_name")
        public String wpName;
        // 取件码
        @SerializedName("pickup_code")
        public String pickupCode;
        // 货架号码
        @SerializedName("shelf_number")
        public String shelfNumber;
        @SerializedName("type")
        public BannerStyleEntity typeTag;
        @SerializedName("tag_list")
        private List<BannerStyleEntity> tagList;
        // 到件时间
        @SerializedName("time")
        public long time;


        @Override
        public String toString() {
            return "Communicate{" +
                    "waybillCode='" + waybillCode + '\'' +
                    ", pickupCode='" + pickupCode + '\'' +
                    ", shelfNumber='" + shelfNumber + '\'' +
                    ", id='" + id + '\'' +
                    ", wpName='" + wpName + '\'' +
                    ", time='" + time + '\'' +
                    ", wpCode='" + wpCode + '\'' +
                    ", typeTag=" + typeTag +
                    '}';
        }

        /**
         * Reads the first entry of tag_list, not the typeTag field parsed from "type"; returns
         * null when that list is null or empty.
         */
        public BannerStyleEntity getTypeTag() {
            if (tagList != null && NullSafeOps.safeListSize(tagList) > 0) {

                return NullSafeOps.safeListGet(tagList,0);
            }
            return null;
        }
    }


}
