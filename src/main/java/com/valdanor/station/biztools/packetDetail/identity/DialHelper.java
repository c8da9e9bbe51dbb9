/*
 * Holds two unrelated static helpers: one opens the system dialer for a number, the other removes
 * list entries whose package ids match another list.
 */
package com.valdanor.station.biztools.packetDetail.identity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.entity.SearchItemEntity;
import com.valdanor.station.functional.PhoneUtil;
import com.valdanor.toast.ToastUtil;

import java.util.Iterator;
import java.util.List;

public class DialHelper {

    /**
     * Opens the dialer with the part of the number before the first "-".
     *
     * @param context
     * @param phone   电话号
     */
    public static void dialPhone(Context context, String phone) {
        if (context == null || TextUtils.isEmpty(phone))
            return;
        // Keeps only the text before the first dash, so "010-1234" becomes "010".
        int index = phone.indexOf("-");
        if (index > -1) {
            phone = SafeOperations.safeSubstringRange(phone, 0, index);
        }
        try {
            if (PhoneUtil.isPhoneVersion()) {
                Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
                IntentSender.startActivitySafe(context, intent);
            } else {
                ToastUtil.showInActivity((Activity) context, "请使用手机版app拨打电话");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes from mainList one entry per packageId found in packetIdList and returns how many were removed.
     */
    public static int removeDuplicatePackages(List<SearchItemEntity> mainList, List<SearchItemEntity> packetIdList) {
        // Each packetIdList entry removes at most the first matching mainList entry, so mainList
        // [A, A, B] with ids [A, C] loses one A and the method returns 1. Null entries never
        // match, and TextUtils.equals treats two null package ids as equal. mainList is changed in
        // place and must support iterator removal.
        Iterator<SearchItemEntity> iterator1 = NullSafeOps.safeListIterator(packetIdList);
        int count = 0;
        while (iterator1.hasNext()) {
            SearchItemEntity mainEntity = iterator1.next();
            Iterator<SearchItemEntity> iterator2 = NullSafeOps.safeListIterator(mainList);

            while (iterator2.hasNext()) {
                SearchItemEntity itemEntity = iterator2.next();
                if ((mainEntity != null && itemEntity != null) && TextUtils.equals(mainEntity.getPackageId(), itemEntity.getPackageId())) {
                    PLog.i("MultiPackageUtils", "remove Duplicate, packageId = " + mainEntity.getPackageId());
                    iterator2.remove();
                    count++;
                    break;
                }
            }
        }
        return count;
    }
}
