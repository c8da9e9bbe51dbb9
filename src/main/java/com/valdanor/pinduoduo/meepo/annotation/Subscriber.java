/*
 * Source-only type annotation carrying type strings, defaulting to just "web", and URL strings,
 * empty by default.
 */
package com.valdanor.pinduoduo.meepo.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于注册类，事件分发的注册类实现该注解。
 */

@Retention(RetentionPolicy.SOURCE)
@Target({ElementType.TYPE})
public @interface Subscriber {
    String[] type() default {"web"};

    String[] url() default {};
}
