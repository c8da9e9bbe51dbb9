package com.valdanor.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * Declares a named router interceptor.
 * </p>
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface Interceptor {
    // Interceptor name. CLASS retention keeps it in class files, but it is not readable through
    // runtime reflection.
    String value();
}
