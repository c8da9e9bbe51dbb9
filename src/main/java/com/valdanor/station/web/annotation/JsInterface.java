/*
 * Marks methods exposed to web pages; kept at runtime so reflection can find it, and value
 * defaults to an empty string.
 */
package com.valdanor.station.web.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 本地对外提供给web端使用的方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsInterface {

    String value() default "";
}
