/*
 * Records a local config version (cv), its cvv and an md5, and lazily parses the version into a
 * CvParser. equals and hashCode use only localVersion and localCvv, so two records that differ
 * only in md5 are equal.
 */
package com.valdanor.pinduoduo.arch.config.model;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.security.CvParser;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;

import java.io.Serializable;
import java.util.Objects;

public class LocalConfigVer implements Serializable {
    @SerializedName("cv")
    public String localVersion;
    @SerializedName("cvv")
    public String localCvv;
    /**
     * Transient, so it is never serialized; it is null after deserialization and rebuilt on the
     * next getConfig.
     */
    private transient Supplier<CvParser> configLazy = null;
    @SerializedName("md5")
    public String md5;

    public LocalConfigVer(String localVersion, String localCvv) {
        this.localVersion = localVersion;
        this.localCvv = localCvv;
    }

    public Supplier<CvParser> getConfig() {
        if (configLazy == null) {
            // The supplier is created once per instance, and once its result is memoized, later
            // changes to localVersion are not reflected. An empty localVersion yields
            // CvParser.empty() instead of parsing.
            configLazy = Lazies.memoize(new Supplier<CvParser>() {
                @Override
                public CvParser get() {
                    if (TextUtils.isEmpty(localVersion)) return CvParser.empty();
                    return new CvParser(localVersion);
                }
            });
        }
        return configLazy;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalConfigVer that = (LocalConfigVer) o;
        return NullSafeOps.safeStringEquals(localVersion, that.localVersion)
                && NullSafeOps.safeStringEquals(localCvv, that.localCvv);
    }

    public static LocalConfigVer empty() {
        return new LocalConfigVer("", "");
    }

    public boolean hasConfig() {
        // True only when the lazily built parser exists and reports itself valid through
        // checkValid.
        return getConfig() != null && getConfig().get() != null && getConfig().get().checkValid();
    }

    @Override
    public int hashCode() {
        return Objects.hash(localVersion, localCvv);
    }

    @Override
    public String toString() {
        return "LocalConfigVer{" +
                "cv='" + localVersion + '\'' +
                ", cvv=" + localCvv +
                '}';
    }
}
