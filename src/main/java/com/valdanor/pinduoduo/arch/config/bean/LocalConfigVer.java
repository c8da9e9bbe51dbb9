/*
 * Holds a locally stored config version (cv, cvv, md5) and lazily builds a cached CvParser from cv
 * to judge validity. Equality and hashing use cv and cvv only, so two records that differ only in
 * md5 compare equal.
 */
package com.valdanor.pinduoduo.arch.config.bean;

import android.text.TextUtils;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.util.CvParser;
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
     * Transient, so it is null after deserialization and getParser rebuilds it.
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
        return SafeCalls.equal(cv, that.cv) &&
                SafeCalls.equal(cvv, that.cvv);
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
        // The supplier is created once per instance and wrapped by Functions.cache. An empty cv
        // yields CvParser.empty() instead of being parsed.
        if (this.parser == null){
            this.parser = Functions.cache(new Supplier<CvParser>() {
                @Override
                public CvParser get() {
                    if (TextUtils.isEmpty(cv)){
                        return CvParser.empty();
                    }
                    return new CvParser(cv);
                }
            });
        }
        return this.parser;
    }

    public boolean isValid(){
        // Valid only when the supplier produces a parser that itself reports valid.
        return getParser() != null && getParser().get() != null && getParser().get().isValid();
    }

    public static LocalConfigVer empty(){
        // Empty strings keep cv non-null, and the parser falls back to CvParser.empty().
        return new LocalConfigVer("", "");
    }
}
