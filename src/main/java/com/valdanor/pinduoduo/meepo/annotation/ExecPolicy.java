package com.valdanor.pinduoduo.meepo.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 用于控制指定方法在指定线程的注解。
 */

@Retention(RetentionPolicy.CLASS) @Target(ElementType.METHOD) @Documented
public @interface ExecPolicy {

    /**
     * 指定Subscribe方法执行的线程，默认调用者执行。
     */
    ThreadMode threadMode() default ThreadMode.SYNC;

    /**
     * 用以描述多个事件的调用顺序的优先级，与threadMode相比，threadMode属于等级为一的调用顺序，优先级属于二级，在相同的执行线程里，对执行顺序再次排序。
     */
    int priority() default 0;
}
