/*
 * Chooses the OAID supplier for the running device by testing ROM checks in a fixed order and
 * returning the first match, or null if none applies. The last three branches match on RomOsUtil's
 * name string. They also require Android Q or later, plus either a debug build or an enabled
 * flow-control flag. A name that matches but fails this gate returns null, because the else-if
 * chain has already been left.
 */
package com.valdanor.pinduoduo.oaid2;

import android.os.Build;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.oaid.proxy.AppBuildInfo;
import com.valdanor.pinduoduo.oaid.proxy.DeprecatedAb;
import com.valdanor.pinduoduo.oaid.proxy.RomOsUtil;
import com.valdanor.pinduoduo.t.hms.HmsIdentifier;
import com.valdanor.pinduoduo.t.lenovo.LenovoIdentifier;
import com.valdanor.pinduoduo.t.meizu.MeizuIdentifier;
import com.valdanor.pinduoduo.oaid2.miui.MiuiOaidSupplier;
import com.valdanor.pinduoduo.t.oneplus.OnePlusIdentifier;
import com.valdanor.pinduoduo.t.oppo.OppoIdentifier;
import com.valdanor.pinduoduo.oaid2.samsung.SamsungOaidSupplier;
import com.valdanor.pinduoduo.oaid2.vivo.VivoOaidSupplier;

public class SupplierFactory {
    public static IdentifierBase createSupplier() {
        // isHuawei adds a match on the Build brand or manufacturer even when the ROM check fails.
        if (RomOsUtil.instance().isEmui() || isHuawei()) {
            return new HmsIdentifier();
        } else if (RomOsUtil.instance().isMiui()) {
            return new MiuiOaidSupplier();
        } else if (RomOsUtil.instance().isOppo()) {
            return new OppoIdentifier();
        } else if (RomOsUtil.instance().isVivo()) {
            return new VivoOaidSupplier();
        } else if (RomOsUtil.instance().isFlyme()) {
            return new MeizuIdentifier();
        } else if(NullSafeOps.safeStringEquals("ONEPLUS", RomOsUtil.instance().getName())){
            if((AppBuildInfo.instance().isDEBUG() || DeprecatedAb.instance().isFlowControl("ab_enable_oneplus_oaid_5190", true)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                return new OnePlusIdentifier();
            }
        } else if(NullSafeOps.safeStringEquals("SAMSUNG", RomOsUtil.instance().getName())){
            if((AppBuildInfo.instance().isDEBUG() || DeprecatedAb.instance().isFlowControl("ab_enable_samsung_oaid_5190", true)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                return new SamsungOaidSupplier();
            }
        } else if( NullSafeOps.safeStringEquals("LENOVO", RomOsUtil.instance().getName()) ||
                NullSafeOps.safeStringEquals("MOTOLORA", RomOsUtil.instance().getName())) {
            if((AppBuildInfo.instance().isDEBUG() || DeprecatedAb.instance().isFlowControl("ab_enable_lenovo_oaid_5190", true)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
                return new LenovoIdentifier();
            }
        }
        // Identifier treats a null supplier as "no OAID available".
        return null;
    }

    /**
     * Checks BRAND first, then MANUFACTURER, lowercased, for the prefix. Empty fields are skipped,
     * and any exception while reading them leaves the result false.
     */
    public static boolean isHuawei() {
        boolean rs = false;
        try {
            if (!TextUtils.isEmpty(Build.BRAND) && Build.BRAND.toLowerCase().startsWith("huawei")) {
                rs = true;
            } else if (!TextUtils.isEmpty(Build.MANUFACTURER) && Build.MANUFACTURER.toLowerCase().startsWith("huawei")) {
                rs = true;
            }
        } catch (Throwable t) {
            //ignore
        }
        return rs;
    }
}
