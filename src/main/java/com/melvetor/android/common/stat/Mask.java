/*
 * Runtime type annotation, inherited by subclasses, carrying a single mask flag that defaults to
 * true.
 */
package com.melvetor.android.common.stat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Mask {

    boolean mask() default true;
}
