/*
 * Runtime-retained method annotation with the same members as AlmightyTestFragment: a required
 * name and a process that defaults to MAIN_PROCESS.
 */
package com.valdanor.almighty.client.console.annotation;

import com.valdanor.almighty.client.console.process.ProcessType;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface AlmightyTestMethod {
    String name();

    ProcessType process() default ProcessType.MAIN_PROCESS;
}
