/*
 * Callable subtype that adds no methods and serves only as a type marker.
 */
package com.valdanor.pinduoduo.threadpool;

import java.util.concurrent.Callable;

public interface NoLogCallable<V> extends Callable<V> {
}
