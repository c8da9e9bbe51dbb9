package com.valdanor.router.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * <p>
 * <b>[DEBUG ONLY]</b> define a debug router route for an activity or fragment.
 * </p>
 *
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface RouteDebug {

    /**
     * <b>debug-only</b> define router path to entry this activity or fragment
     * @return path to entry this activity or fragment
     */
    String routerUrl();

    /**
     * debug-only native type
     */
    String nativeType();
}
