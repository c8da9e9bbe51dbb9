/*
 * Runtime-retained method marker for JS-callable methods, so reflection can read its thread mode
 * and destroy-interrupt flag, defaulting to DEFAULT and false.
 */
package com.valdanor.pinduoduo.fastjs.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注解 JsInterface，标注可供 JS 调用的方法
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JsInterface {
    ThreadMode threadMode() default ThreadMode.DEFAULT;

    boolean interruptWhenDestroyed() default false;
}
