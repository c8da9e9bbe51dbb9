package com.valdanor.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * define router routes, {@link Route} takes effect only on activity or fragment
 * </p>
 *
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface Route {

    /**
     * define router path to entry this activity or fragment
     * @return path to entry this activity or fragment
     */
    String[] value();

    /**
     * define interceptor names for this route
     * @return interceptor names
     */
    String[] interceptors() default {};
}
