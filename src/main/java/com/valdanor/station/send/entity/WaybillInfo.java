/*
 * Waybill status from the home response: whether an account exists, an int bind status, the
 * default account balance as a long, and a public needless_sub flag. Each value keeps its Gson
 * default (false or 0) when its key is missing.
 */
package com.valdanor.station.send.entity;

import com.google.gson.annotations.SerializedName;

public class WaybillInfo {
    @SerializedName("has_waybill_account")
    private boolean hasWaybillAccount;

    @SerializedName("bind_status")
    private int bindStatus;

    /**
     * 寄件余额信息
     */
    @SerializedName("default_account_balance")
    private long defaultAccountBalance;

    @SerializedName("needless_sub")
    public boolean needlessSub;

    public boolean isHasWaybillAccount() {
        return hasWaybillAccount;
    }

    public int getBindStatus() {
        return bindStatus;
    }

    public long getDefaultAccountBalance() {
        return defaultAccountBalance;
    }
}
