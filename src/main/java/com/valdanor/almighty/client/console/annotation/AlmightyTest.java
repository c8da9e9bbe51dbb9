/*
 * Runtime-retained type annotation with no members, so code can detect it by reflection while the
 * app runs.
 */
package com.valdanor.almighty.client.console.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface AlmightyTest {
}
