/*
 * Gson-mapped player option: a name and integer category, one value field (long, string or float),
 * optional A/B key names and a nested option under grey_option. equals and hashCode look only at
 * category and name, which is what lets BusinessConfig.coverOptions replace an option whose value
 * changed.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

public class PlayerOption {

    public int category;

    @SerializedName("optname")
    public String optName;

    @SerializedName("longval")
    public Long longVal;

    @SerializedName("stringval")
    public String stringVal;

    @SerializedName("floatval")
    public Float floatVal;

    @SerializedName("ab_key")
    public String abKey;

    @SerializedName("ab_3_key")
    public String ab3Key;

    @SerializedName("grey_option")
    public PlayerOption option;

    /**
     * Each constructor fills a single value field, so the other two stay null.
     */
    public PlayerOption(String optName, int category, Float floatVal) {
        this.optName = optName;
        this.category = category;
        this.floatVal = floatVal;
    }

    public PlayerOption(String optName, int category, Long longVal) {
        this.optName = optName;
        this.category = category;
        this.longVal = longVal;
    }

    public PlayerOption(String optName, int category, String stringVal) {
        this.optName = optName;
        this.category = category;
        this.stringVal = stringVal;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        PlayerOption that = (PlayerOption) o;
        // Values and keys are ignored: (infinite_loop,4,1L) equals (infinite_loop,4,0L) but not
        // (infinite_loop,1,1L).
        return category == that.category && TextUtils.equals(optName, that.optName);
    }

    @Override
    public int hashCode() {
        // A null or empty name falls back to the identity hash; otherwise the result is the name
        // hash plus category, so options differing only in value share a hash.
        if (TextUtils.isEmpty(optName)) {
            return super.hashCode();
        }
        return NullSafeOps.safeStringHashCode(optName) + category;
    }

    @Override
    public String toString() {
        // The nested grey option is not printed.
        return "PlayerOption: " +
                "{" + '\n' + "category: " + category + '\n' +
                "optname: " + optName + '\n' +
                "longval: " + longVal + '\n' +
                "stringval: " + stringVal + '\n' +
                "floatval: " + floatVal + '\n' +
                "abKey: " + abKey + '\n' +
                "ab3Key: " + ab3Key + '\n' +
                "}" + '\n';
    }
}
