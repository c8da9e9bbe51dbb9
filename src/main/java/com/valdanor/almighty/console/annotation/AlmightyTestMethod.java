/*
 * Declares a runtime-retained annotation for methods. It has a required name and a process that
 * defaults to ProcessType.MAIN_PROCESS, and reflection can read both.
 */
package com.valdanor.almighty.console.annotation;

import com.valdanor.almighty.client.console.process.ProcessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标识 Almighty 测试用例逻辑
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface AlmightyTestMethod {

    String name();

    ProcessType process() default ProcessType.MAIN_PROCESS;
}
