/*
 * Maps one config entry from compact JSON keys: a default value, an app-version limit and an
 * ordered list of conditional values. getCurVal walks the conditions in order and returns the
 * first value whose device condition holds, falling back to the default. A Condition matches only
 * when both its brand list and its OS-version range accept the current device. meetAppVerLimit
 * checks the running app's version name against the stored limit through MUtils.
 */
package com.valdanor.pinduoduo.arch.config.mango.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class FullValue implements Serializable {
    @SerializedName("d")
    private String defVal;

    @SerializedName("v")
    private String versionLimit;

    @SerializedName("g")
    private List<ConditionValue> conditionValues;

    /**
     * Transient, so Java serialization skips it and Gson skips it by default; it lives only in
     * memory.
     */
    private transient boolean preset = false;

    public boolean isPreset() {
        return preset;
    }

    public void setPreset(boolean preset) {
        this.preset = preset;
    }

    public void setDefVal(String defVal) {
        this.defVal = defVal;
    }

    /**
     * First match wins, so list order decides priority; an entry with a null condition never
     * matches, and the result is defVal, possibly null, when nothing matches.
     */
    public String getCurVal() {
        if (conditionValues != null) {
            Iterator iterator = SafeCalls.iterator(conditionValues);
            while (iterator.hasNext()) {
                ConditionValue value = (ConditionValue) iterator.next();
                if (value.condition != null && value.condition.meet()) {
                    return value.val;
                }
            }
        }
        return defVal;
    }

    public boolean meetAppVerLimit() {
        // Compares the running app's versionName with versionLimit.
        return MUtils.meetVersionLimit(Foundation.instance().appTools().versionName(), versionLimit);
    }

    @Override
    public String toString() {
        return "FullValue{" +
                "defVal='" + defVal + '\'' +
                ", versionLimit='" + versionLimit + '\'' +
                ", conditionValues=" + conditionValues +
                ", preset=" + preset +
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

        /**
         * An empty brand list and empty bounds both pass, so a condition with no criteria matches
         * every device.
         */
        boolean meet() {
            if (!meetBrand()) {
                return false;
            }

            if (!meetRom()) {
                return false;
            }

            return true;
        }

        private boolean meetBrand() {
            if (TextUtils.isEmpty(brand)) {
                return true;
            }

            String dBrand = Foundation.instance().deviceTools().brand();

            // The list is comma separated and matched exactly, so "A,B" accepts a device brand "B"
            // but not "b".
            for (String b : SafeCalls.split(brand, ",")) {
                if (b != null && TextUtils.equals(b, dBrand)) {
                    return true;
                }
            }

            return false;
        }

        private boolean meetRom() {

            if (TextUtils.isEmpty(startRom) && TextUtils.isEmpty(endRom)) {
                return true;
            }

            String oSVersion = Foundation.instance().deviceTools().oSVersion();

            // These assignments rewrite the fields on the object itself, so later calls and later
            // serialization see the substituted bounds.
            if (startRom == null) {
                // A missing bound gets an infinity marker so the range string below always has
                // both ends.
                startRom = "-\u221e";
            }

            if (endRom == null) {
                endRom = "+\u221e";
            }

            // "x" widens each bound: start "8.x" and end "10.x" become the range "[8.0:10.99]".
            startRom = startRom.replace("x", "0");
            endRom = endRom.replace("x", "99");


            return MUtils.meetVersionLimit(oSVersion, "[" + startRom + ":" + endRom + "]");
        }
    }
}
