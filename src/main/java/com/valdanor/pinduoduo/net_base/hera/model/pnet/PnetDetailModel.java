/*
 * Collects per-request network detail: an ordered list of transfer records plus request-level
 * string extras and numeric values, with a sequence counter and a finished flag. getLastTransfer
 * picks the newest transfer by its position in the list.
 */
package com.valdanor.pinduoduo.net_base.hera.model.pnet;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.HashMap;

public class PnetDetailModel {
    /**
     * 本次请求的信息列表
     */
    public ArrayList<PnetDetailModelItem> transfers = new ArrayList<>();
    /**
     * 网络请求的额外附加信息
     */
    public HashMap<String, String> extra = new HashMap<>();

    public HashMap<String, Long> values = new HashMap<>();

    public int sequence = 0;

    public boolean finished = false;


    /**
     * Returns the last element, or null when the list is null or empty; any exception thrown while
     * reading the list is logged and also yields null.
     */
    public PnetDetailModelItem getLastTransfer() {
        try {
            if (transfers == null) {
                return null;
            }
            int size = transfers.size();
            int lastIndex = size - 1;
            if (lastIndex >= 0) {
                return transfers.get(lastIndex);
            }
            return null;
        } catch (Exception e) {
            Logger.e("PnetDetailModel", "getLastPnetDetailModel:error" + ":%s",
                    NullSafeOps.safeExceptionMessage(e));
        }
        return null;
    }

    /**
     * sequence and finished are not printed.
     */
    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("PnetDetailModel{");
        sb.append("transfers=").append(transfers);
        sb.append(", extra=").append(extra);
        sb.append(", values=").append(values);
        sb.append('}');
        return sb.toString();
    }

}
