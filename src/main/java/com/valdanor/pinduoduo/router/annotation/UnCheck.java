package com.valdanor.pinduoduo.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 该field可以不校验success字段
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.FIELD)
public @interface UnCheck {
}
