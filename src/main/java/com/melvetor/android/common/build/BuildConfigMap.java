/*
 * Marks a field with a string key. CLASS retention keeps the mark in class files but not for
 * runtime reflection.
 */
package com.melvetor.android.common.build;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.FIELD})
public @interface BuildConfigMap
{

    String value();
}
