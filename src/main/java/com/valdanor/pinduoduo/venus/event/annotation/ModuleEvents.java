/*
 * Tags a type with a module name, empty by default; it is kept in class files but not readable by
 * reflection at run time.
 */
package com.valdanor.pinduoduo.venus.event.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Tag module events
 */
@Target({ElementType.TYPE})
@Retention(RetentionPolicy.CLASS)
public @interface ModuleEvents {
    String module() default "";
}
