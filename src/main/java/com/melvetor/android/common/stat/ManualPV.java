/*
 * Runtime type annotation, inherited by subclasses, with a manual flag that defaults to true and a
 * mask flag that defaults to false.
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
public @interface ManualPV {

    boolean manual() default true;

    boolean mask() default false;
}
