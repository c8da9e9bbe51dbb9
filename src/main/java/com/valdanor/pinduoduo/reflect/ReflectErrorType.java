/*
 * Categories for problems passed to onReport, each tagged with a numeric code.
 */
package com.valdanor.pinduoduo.reflect;

public enum  ReflectErrorType {

    REFLECT_EXCEPTION(600),

    CLASS_INSTANCE_UNMATCHED(601);

    private final int code;

    ReflectErrorType(int code) {
        this.code = code;
    }
}
