package com.valdanor.router.annotation.di;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a class that provides the given type.
 *
 **/
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface Provides {
    // Raw Class value naming the provided type. Kept in class files only, not readable at runtime.
    Class value();
}
