/*
 * Marks methods invoked from native code, kept in class files, with an optional string value.
 */
package com.media.tronplayer.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD})
public @interface CalledByNative {
	   String value() default "";
}
