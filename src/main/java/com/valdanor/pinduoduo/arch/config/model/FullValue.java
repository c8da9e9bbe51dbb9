/*
 * Gson model of one config entry: a default value, an app-version limit and an ordered list of
 * conditional values. isVersionMatched checks the app version against the limit. resolveValue
 * returns the first conditional value whose VersionCondition matches the device brand and OS
 * version, and falls back to the default otherwise. The backup flag is transient, so it is never
 * serialized and reads false after deserialization.
 */
package com.valdanor.pinduoduo.arch.config.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.security.ConfigUtils;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

import java.io.Serializable;
import java.util.Iterator;
import java.util.List;

public class FullValue implements Serializable {
    public String getDefaultValue() {
        return defaultValue;
    }

    public String getVersionLimit() {
        return versionLimit;
    }

    @SerializedName("d")
    private String defaultValue;
    @SerializedName("v")
    private String versionLimit;
    @SerializedName("g")
    private List<ConditionValue> conditionValues;

    /**
     * 标记是否为备份
     * 默认为未备份
     */
    private transient boolean backup = false;

    public boolean isBackup() {
        return backup;
    }

    public void setBackup(boolean backup) {
        this.backup = backup;
    }

    /**
     * 返回满足条件的稀疏值
     *
     * @return 返回匹配条件的稀疏值，无匹配时返回默认值
     */
    public String resolveValue() {
        // Entries with a null condition are skipped, and list order decides which match wins. For
        // example, [{brand "x", value "1"}, {empty condition, value "2"}] on brand "y" yields "2".
        if (conditionValues != null) {
            Iterator iterator = NullSafeOps.safeListIterator(conditionValues);
            while (iterator.hasNext()) {
                ConditionValue value = (ConditionValue) iterator.next();
                if (value.condition != null && value.condition.matches()) {
                    return value.value;
                }
            }
        }
        return defaultValue;
    }


    /**
     * 根据versionLimit判断是否是当前版本
     *
     * @return 是否有效
     */
    public boolean isVersionMatched() {
        // Compares the app's version name, whereas VersionCondition checks the OS version.
        return ConfigUtils.matchVersionRange(Foundation.getInstance().getAppTools().getVersionName(), versionLimit);
    }

    @Override
    public String toString() {
        return "FullValue{" +
                "defVal='" + defaultValue + '\'' +
                ", versionLimit='" + versionLimit + '\'' +
                ", conditionValues=" + conditionValues +
                ", backup=" + backup +
                '}';
    }

    public static class VersionCondition implements Serializable {
        @SerializedName("rs")
        String minVersion;
        @SerializedName("re")
        String maxVersion;
        @SerializedName("Brand")
        String brand;

        /**
         * 判断指定品牌是否满足条件
         *
         * @return 是否有效
         */
        private boolean matchesBrand() {
            // An empty brand matches every device. Otherwise brand is a comma-separated list
            // compared case-insensitively, so "foo,Bar" matches a local brand "bar".
            if (TextUtils.isEmpty(brand)) return true;
            final String localBrand = Foundation.getInstance().getSecondary().getBrand();
            for (String b : NullSafeOps.safeStringSplit(brand, ",")) {
                if (b != null && NullSafeOps.safeStringEqualsIgnoreCase(b, localBrand)) {
                    return true;
                }
            }
            return false;
        }


        /**
         * 判断当前版本是否在[rs:re]区间内
         *
         * @return 是否有效
         */
        private boolean matchesVersionRange() {
            if (TextUtils.isEmpty(minVersion) && TextUtils.isEmpty(maxVersion)) {
                return true;
            }
            final String version = Foundation.getInstance().getSecondary().getOsVersion();
            // A null bound becomes an open end ("-∞" or "+∞"), and each "x" is widened to 0 in the
            // lower bound and 99 in the upper. For example, rs "8.x" and re "9.x" give
            // "[8.0:9.99]". The fields are overwritten in place, so later calls see the converted
            // values, which produce the same range.
            if (minVersion == null) {
                minVersion = "-∞";
            }
            if (maxVersion == null) {
                maxVersion = "+∞";
            }
            minVersion = minVersion.replace("x", "0");
            maxVersion = maxVersion.replace("x", "99");
            return ConfigUtils.matchVersionRange(version, "[" + minVersion + ":" + maxVersion + "]");
        }

        /**
         * Brand is checked first; the OS version check runs only when the brand matches.
         */
        boolean matches() {
            if (!matchesBrand()) return false;
            if (!matchesVersionRange()) return false;
            return true;
        }

    }

    public static class ConditionValue implements Serializable {
        @SerializedName("v")
        public String value;
        @SerializedName("g")
        public VersionCondition condition;

    }
}
