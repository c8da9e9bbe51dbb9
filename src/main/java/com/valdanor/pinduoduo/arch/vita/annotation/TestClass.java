/*
 * Source-only marker annotation for types that carries one required string value and is not kept
 * in compiled classes.
 */
package com.valdanor.pinduoduo.arch.vita.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface TestClass {
    String value();
}
