/*
 * Marker with no elements, placed on methods, recorded in class files but not readable through
 * runtime reflection.
 */
package com.valdanor.pinduoduo.appinit.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface TaskInitializer {
}
