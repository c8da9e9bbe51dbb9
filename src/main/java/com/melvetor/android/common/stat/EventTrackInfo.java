/*
 * Runtime-retained field annotation pairing a required key with an optional value that defaults to
 * the empty string.
 */
package com.melvetor.android.common.stat;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.FIELD})
public @interface EventTrackInfo {
  String key();

  String value() default "";
}
