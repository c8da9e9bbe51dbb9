/*
 * Maps a local config version record made of cv, cvv and md5. Equality and hash use only cv and
 * cvv, so two records that differ only in md5 count as equal. getParser builds a CvParser supplier
 * on first use, giving an empty parser when cv is empty, and isValid asks that parser.
 */
package com.valdanor.pinduoduo.arch.config.mango.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.mango.util.CvParser;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;

import java.io.Serializable;
import java.util.Objects;

public class LocalConfigVer implements Serializable {
    @SerializedName("cv")
    public String cv;

    @SerializedName("cvv")
    public String cvv;

    @SerializedName("md5")
    public String md5;

    /**
     * Transient, so a deserialized record starts without a supplier and builds one on first
     * getParser call.
     */
    private transient Supplier<CvParser> parser = null;

    @Override
    public String toString() {
        return "LocalConfigVer{" +
                "cv='" + cv + '\'' +
                ", cvv=" + cvv +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        LocalConfigVer that = (LocalConfigVer) o;
        // md5 is left out of the comparison, matching hashCode.
        return SafeCalls.equals(cv, (Object) that.cv) && SafeCalls.equals(cvv, (Object) that.cvv);
    }

    @Override
    public int hashCode() {
        return Objects.hash(cv, cvv);
    }

    public LocalConfigVer(String cv, String cvv) {
        this.cv = cv;
        this.cvv = cvv;
    }

    public Supplier<CvParser> getParser() {
        // The supplier is created once per object; later calls return the same instance.
        if (parser == null) {
            parser = Functions.cache(new Supplier<CvParser>() {
                @Override
                public CvParser get() {
                    // An empty or null cv yields CvParser.empty() rather than parsing.
                    if (TextUtils.isEmpty(cv)) {
                        return CvParser.empty();
                    }
                    return new CvParser(cv);
                }
            });
        }
        return parser;
    }

    public boolean isValid() {
        return getParser() != null
                && getParser().get() != null
                && getParser().get().isValid();
    }

    public static LocalConfigVer empty() {
        return new LocalConfigVer("", "");
    }
}
