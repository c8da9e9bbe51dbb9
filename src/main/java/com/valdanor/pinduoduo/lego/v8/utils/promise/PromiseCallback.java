/*
 * Callback that receives a settled value or reason and returns nothing.
 */
package com.valdanor.pinduoduo.lego.v8.utils.promise;

public interface PromiseCallback {
    void invoke(Object value);
}
