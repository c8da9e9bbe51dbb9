/*
 * Tags a field with a class, Object.class by default; it is kept in class files but not readable
 * by reflection at run time.
 */
package com.valdanor.pinduoduo.venus.event.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation for field
 */
@Target({ElementType.FIELD})
@Retention(RetentionPolicy.CLASS)
public @interface ModuleType {
    Class<?> value() default Object.class;
}
