/*
 * Field annotation, kept in class files but not readable by reflection at runtime, whose value is
 * the Class to inject.
 */
package com.valdanor.router.annotation.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field for injection.
 *
 **/
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD})
public @interface Inject {
    Class value();
}
