/*
 * Marks fields whose JSON value must not be null; runtime retention lets reflection read it on
 * fields.
 */
package com.valdanor.pinduoduo.basekit.http.gmonitor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Json字段非空注解，用于注解需要判断为非空的字段。
 */

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface JsonNonNull {
    boolean onlyMonitorWhenNull() default false;
}
