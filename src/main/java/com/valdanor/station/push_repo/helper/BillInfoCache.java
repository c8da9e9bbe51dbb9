/*
 * Decides whether a scan's prepare result, together with a shelf number, describes the same bill
 * as an earlier CachedBillInfo. isSameBillInfo builds a fresh CachedBillInfo from the result and
 * relies on its field-by-field equals to compare it with the cached one.
 */
package com.valdanor.station.push_repo.helper;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.push_repo.entity.OcrParseEntity;
import com.valdanor.station.push_repo.entity.PrepareResponse;

import java.util.List;
import java.util.Objects;

public class BillInfoCache {

    /**
     * Fields left unset stay null, and Objects.equals treats two nulls as equal, so a missing
     * phone matches a cached missing phone. A null cachedBillInfo gives false. Example: same
     * waybill, phone and shelf, but a result with an empty wp_code leaves wpName null, so it
     * matches only a cached entry whose wpName is also null.
     */
    public static boolean isSameBillInfo(PrepareResponse.PrepareResult result, CachedBillInfo cachedBillInfo, String shelfNum) { //新运单信息
        CachedBillInfo newBillInfo = new CachedBillInfo();

        newBillInfo.waybillCode = result.waybill_code;
        // The carrier name is taken only when both the name and the code are present; otherwise
        // wpName stays null.
        if(!TextUtils.isEmpty(result.wp_name) && !TextUtils.isEmpty(result.wp_code)){
            newBillInfo.wpName = result.wp_name;
        }
        List<OcrParseEntity> customerList = result.customerList;
        if (customerList != null && NullSafeOps.safeListSize(customerList) != 0) {
            // Only the first customer's mobile takes part in the comparison.
            OcrParseEntity ocrParseEntity = NullSafeOps.safeListGet(customerList, 0);
            if (!TextUtils.isEmpty(ocrParseEntity.mobile)) {
                newBillInfo.phone = ocrParseEntity.mobile;
            }
        }
        newBillInfo.shelfNum = shelfNum;
        if (newBillInfo.equals(cachedBillInfo)) {
            return true;
        }
        return false;
    }

    public static String lastBillKey;

    /**
     * Value holder whose equality covers all four fields; hashCode uses the same fields, so equal
     * instances hash alike.
     */
    public static class CachedBillInfo{
        public String waybillCode; //运单号
        public String phone; //手机号
        public String wpName; //快递公司
        public String shelfNum; //货架号

        public CachedBillInfo() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            CachedBillInfo that = (CachedBillInfo) o;
            return Objects.equals(waybillCode, that.waybillCode) && Objects.equals(phone, that.phone) && Objects.equals(wpName, that.wpName) && Objects.equals(shelfNum, that.shelfNum);
        }

        @Override
        public int hashCode() {
            return Objects.hash(waybillCode, phone, wpName, shelfNum);
        }

        @Override
        public String toString() {
            return "CachedBillInfo{" +
                    "doubleScanCachedCode='" + waybillCode + '\'' +
                    ", doubleScanCachedPhone='" + phone + '\'' +
                    ", doubleScanCachedWpName='" + wpName + '\'' +
                    ", doubleScanCachedShelfNum='" + shelfNum + '\'' +
                    '}';
        }
    }
}
