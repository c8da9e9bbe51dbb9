/*
 * Search result row that adds its own fields to those of BasePackageEntity. Gson fills the
 * annotated fields from the response, and the getters and setters expose the private ones. can_out
 * starts as true, so an item built through its constructor counts as able to go out unless the
 * response sends false. The transient fields are skipped by Gson and hold state that lives only in
 * memory.
 */
package com.valdanor.station.entity;

import com.google.gson.annotations.SerializedName;

public class SearchItemEntity extends BasePackageEntity{

    /**
     * 是否可出仓
     */
    @SerializedName("can_out")
    private boolean canOut = true;
    /**
     * customer_type reads 0 when absent, and is_new_customer reads false.
     */
    @SerializedName("customer_type")
    private int customerType;
    @SerializedName("is_new_customer")
    private boolean isNewCustomer;
    @SerializedName("remark")
    private String remark;
    @SerializedName("stay_days")
    private int stayDays;
    @SerializedName("fulfilment_status")
    private int fulfilmentStatus;
    /**
     * chaos and highLightTailString are public fields without accessors, unlike the private fields
     * above.
     */
    @SerializedName("chaos")
    public int chaos;
    @SerializedName("high_light_tail_string")
    public String highLightTailString;

    /**
     * Transient, so Gson never reads or writes these flags; every freshly parsed item starts with
     * both false, and only the setters change them.
     */
    private transient boolean isBatchOut;
    private transient boolean isSelect;

    /**
     * Set by callers and never serialized; parsed items start at 0.
     */
    public transient int highLight;


    public int getCustomerType() {
        return customerType;
    }

    public int getFulfilmentStatus() {
        return fulfilmentStatus;
    }

    public String getRemark() {
        return remark;
    }

    public int getStayDays() {
        return stayDays;
    }

    public boolean isBatchOut() {
        return isBatchOut;
    }

    public boolean isCanOut() {
        return canOut;
    }

    public boolean isNewCustomer() {
        return isNewCustomer;
    }

    public boolean isSelect() {
        return isSelect;
    }

    public void setBatchOut(boolean batchOut) {
        isBatchOut = batchOut;
    }

    public void setCustomerType(int customerType) {
        this.customerType = customerType;
    }

    public void setFulfilmentStatus(int fulfilmentStatus) {
        this.fulfilmentStatus = fulfilmentStatus;
    }

    public void setNewCustomer(boolean newCustomer) {
        isNewCustomer = newCustomer;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSelect(boolean select) {
        isSelect = select;
    }

    public void setStayDays(int stayDays) {
        this.stayDays = stayDays;
    }
}
