/*
 * Turns a settled value or reason into the result of a chained promise.
 */
package com.valdanor.pinduoduo.lego.v8.utils.promise;

public interface PromiseTransform {
    Object invoke(Object value);
}
