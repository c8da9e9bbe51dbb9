/*
 * Gson-mapped config entry that resolves to a string value. getCurVal walks the condition list in
 * order and returns the value of the first entry whose Condition matches the device's brand and OS
 * version, falling back to the default. meetAppVerLimit checks a separate app-version limit, and
 * Condition builds a bracketed range string for MUtils from its ROM bounds.
 */
package com.valdanor.pinduoduo.arch.config.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class FullValue implements Serializable {

    @SerializedName("d")
    private String defVal;

    @SerializedName("v")
    private String versionLimit;

    @SuppressWarnings("FieldMayBeFinal")
    @SerializedName("g")
    private List<ConditionValue> conditionValues;

    /**
     * Transient, so Java serialization and Gson both leave it out; it is only set through
     * setBackup.
     */
    private transient boolean backup = false;

    public boolean isBackup() {
        return backup;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    /**
     * 覆盖默认值
     *
     * @param defVal 默认值
     */
    public void setDefVal(String defVal) {
        this.defVal = defVal;
    }

    /**
     * List order decides precedence: the first met condition wins even if later ones also match.
     * Entries without a condition are skipped, and a null or fully unmatched list yields defVal.
     */
    public String getCurVal() {
        if (conditionValues != null) {
            Iterator<ConditionValue> it = SafeCalls.iterator(conditionValues);
            while (it.hasNext()) {
                ConditionValue cv = it.next();
                if (cv.condition == null) {
                    continue;
                }
                if (cv.condition.meet()) {
                    return cv.val;
                }
            }
        }
        return defVal;
    }

    public boolean meetAppVerLimit() {
        // Compares the running app's version name against the raw versionLimit string, whose rule
        // format is left to MUtils.
        return MUtils.meetVersionLimit(Foundation.getInstance().getAppTools().getVersionName(), versionLimit);
    }

    @Override
    public String toString() {
        return "FullValue{" +
                "defVal='" + defVal + '\'' +
                ", versionLimit='" + versionLimit + '\'' +
                ", conditionValues=" + conditionValues +
                ", backup=" + backup +
                '}';
    }

    public static class ConditionValue implements Serializable {

        @SerializedName("v")
        public String val;

        @SerializedName("g")
        public Condition condition;

    }

    public static class Condition implements Serializable {

        @SerializedName("Brand")
        String brand;

        @SerializedName("rs")
        String startRom;

        @SerializedName("re")
        String endRom;

        boolean meet() {
            // 依次判断各个条件

            // Brand匹配
            if (!meetBrand()) {
                return false;
            }

            // ROM版本匹配
            if (!meetRom()) {
                return false;
            }

            return true;
        }

        @SuppressWarnings("ConstantConditions")
        private boolean meetBrand() {
            // No brand filter means any device passes.
            if (TextUtils.isEmpty(brand)) {
                return true;
            }

            String curBrand = Foundation.instance().deviceTools().brand();
            // Brand is a comma-separated list; the device passes if any entry matches by
            // SafeCalls.contains, not by equality.
            for (String b : SafeCalls.split(brand, ",")) {
                if (b == null) {
                    continue;
                }

                if (SafeCalls.contains(b, curBrand)) {
                    return true;
                }
            }

            return false;
        }

        private boolean meetRom() {
            // With both bounds empty, the OS version is not checked.
            if (TextUtils.isEmpty(startRom) && TextUtils.isEmpty(endRom)) {
                return true;
            }

            String curRom = Foundation.instance().deviceTools().oSVersion();
            // Only null bounds are replaced, so an empty start with a set end stays empty inside
            // the range string. These assignments change the fields themselves, so later calls see
            // the substituted values.
            if (startRom == null) {
                startRom = "-∞";
            }
            if (endRom == null) {
                endRom = "+∞";
            }

            // Every x becomes 0 in the start and 99 in the end. For example, rs "8.x" and re
            // "10.x" give "[8.0:10.99]".
            startRom = startRom.replace("x", "0");
            endRom = endRom.replace("x", "99");
            String verLimit = "[" + startRom + ":" + endRom + "]";

            return MUtils.meetVersionLimit(curRom, verLimit);
        }

    }

}
