/*
 * Class-retained annotation that picks a type's cookie module, PURE by default; it is not readable
 * by runtime reflection.
 */
package com.valdanor.pinduoduo.arch.quickcall.cookie;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @description 用于设置当前的请求类型，如 Web 请求
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface CookieStrategy {
    ModuleType value() default ModuleType.PURE;
}
