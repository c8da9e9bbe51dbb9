/*
 * Marks a method with an integer value; with SOURCE retention the compiler drops it, so only
 * source-level tools can read it.
 */
package com.valdanor.pinduoduo.permission.anno;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.SOURCE)
public @interface CheckMethodAop {
    int value();
}
