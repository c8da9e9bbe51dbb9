/*
 * Marks a type as stateless; because retention is SOURCE, the compiler discards the mark and it
 * cannot be read at runtime.
 */
package com.valdanor.pinduoduo.threadpool.objpool;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.SOURCE)
@Target(ElementType.TYPE)
public @interface StateLess {
}
