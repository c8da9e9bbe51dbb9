/*
 * Runtime-retained type annotation with a required name and a process that falls back to
 * ProcessType.MAIN_PROCESS when left out.
 */
package com.valdanor.almighty.client.console.annotation;

import com.valdanor.almighty.client.console.process.ProcessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AlmightyTestFragment {
    String name();

    ProcessType process() default ProcessType.MAIN_PROCESS;
}
