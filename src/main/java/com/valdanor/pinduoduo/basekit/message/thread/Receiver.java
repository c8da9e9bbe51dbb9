/*
 * Method annotation, readable at runtime, that picks a receiver's delivery ThreadMode and weak or
 * strong holding; its defaults match ReceiverEntry's.
 */
package com.valdanor.pinduoduo.basekit.message.thread;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * @Description: 用于标记执行接收通知的线程
 * @ClassName: Receiver
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface Receiver {

    ThreadMode threadMode() default ThreadMode.MAIN_ORDERED;

    boolean weakRef() default true;
}
