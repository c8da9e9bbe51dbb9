/*
 * Lists interceptor kinds, each with a short description string; the only kind is EXP, described
 * as "exp".
 */
package com.valdanor.pinduoduo.pmm.interceptor;

public enum PMMInterceptorType {
    EXP("exp"),
    ;


    private final String desc;

    private PMMInterceptorType(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
