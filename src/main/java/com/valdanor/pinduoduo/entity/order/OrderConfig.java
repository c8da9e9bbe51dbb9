/*
 * Order settings with built-in fallbacks: each getter checks its field and, if the value is unset,
 * writes a fixed default back into the field before returning it. Numeric limits fall back when
 * below 1, the phone regex when empty, and the cancel reasons when null. A partly filled config
 * therefore still yields usable values.
 */
package com.valdanor.pinduoduo.entity.order;

import android.text.TextUtils;

import com.valdanor.pinduoduo.entity.CancelReason;

import java.util.LinkedList;
import java.util.List;

public class OrderConfig {
    private List<CancelReason> cancel_reasons;
    private long default_notification_time;
    private long not_show_express_overtime;
    private long oversea_notification_time;
    private String phone_number_regex;
    private long receive_limit_time;
    private long subscribe_flower_notification_time;
    /**
     * Defaults to 10 and, unlike the other settings, is returned as stored with no fallback.
     */
    private int pageSize = 10;

    public OrderConfig() {
    }

    public long getNot_show_express_overtime() {
        // Zero or any negative value counts as unset. For example, 0 here becomes 7776000 and
        // stays stored, so later calls return it directly.
        if (this.not_show_express_overtime < 1) {
            this.not_show_express_overtime = 7776000;
        }
        return this.not_show_express_overtime;
    }

    public long getReceive_limit_time() {
        if (this.receive_limit_time < 1) {
            this.receive_limit_time = 259200;
        }
        return this.receive_limit_time;
    }

    public long getOversea_notification_time() {
        if (this.oversea_notification_time < 1) {
            this.oversea_notification_time = 2332800;
        }
        return this.oversea_notification_time;
    }

    public long getDefault_notification_time() {
        if (this.default_notification_time < 1) {
            this.default_notification_time = 1036800;
        }
        return this.default_notification_time;
    }

    public long getSubscribe_flower_notification_time() {
        if (this.subscribe_flower_notification_time < 1) {
            this.subscribe_flower_notification_time = 3196800;
        }
        return this.subscribe_flower_notification_time;
    }

    public String getPhone_number_regex() {
        if (TextUtils.isEmpty(this.phone_number_regex)) {
            // Matches an 11-digit run that starts with 1 and has 0, 3, 4, 5, 7 or 8 as its second
            // digit. The lookarounds stop it from matching inside a longer digit sequence.
            this.phone_number_regex = "(?<!\\d)1[034578]\\d{9}(?!\\d)";
        }
        return this.phone_number_regex;
    }

    public void setPhone_number_regex(String str) {
        this.phone_number_regex = str;
    }

    public List<CancelReason> getCancel_reasons() {
        // Defaults are filled only when the list is null; an empty list passed to
        // setCancel_reasons stays empty.
        if (this.cancel_reasons == null) {
            this.cancel_reasons = new LinkedList();
            this.cancel_reasons.add(new CancelReason("error_address", "收货地址填错了"));
            this.cancel_reasons.add(new CancelReason("password_forgotten_or_insufficient_account_balance", "忘记支付密码 / 余额不足"));
            this.cancel_reasons.add(new CancelReason("error_payment", "无法正常支付"));
            this.cancel_reasons.add(new CancelReason("will_not_buy", "不想买了"));
            this.cancel_reasons.add(new CancelReason("others", "其他原因"));
        }
        // Callers get a new list of clone() results, so adding or removing entries leaves the
        // stored list unchanged. A null element in the stored list would throw here.
        List<CancelReason> linkedList2 = new LinkedList();
        for (CancelReason cancelReason : this.cancel_reasons) {
            linkedList2.add((CancelReason) cancelReason.clone());
        }
        return linkedList2;
    }

    public void setCancel_reasons(List<CancelReason> list) {
        this.cancel_reasons = list;
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public void setPageSize(int i) {
        this.pageSize = i;
    }
}
