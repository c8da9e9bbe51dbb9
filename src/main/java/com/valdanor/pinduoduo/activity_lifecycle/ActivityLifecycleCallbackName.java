/*
 * Marks a method with a string name; the annotation is kept in class files but is not visible
 * through runtime reflection.
 */
package com.valdanor.pinduoduo.activity_lifecycle;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.CLASS)
public @interface ActivityLifecycleCallbackName {
    String value();
}
