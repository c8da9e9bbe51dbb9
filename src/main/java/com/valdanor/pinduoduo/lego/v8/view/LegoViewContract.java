/*
 * Declares isVmActive and release, the two calls every implementer must provide.
 */
package com.valdanor.pinduoduo.lego.v8.view;

public interface LegoViewContract {
    boolean isVmActive();

    void release();
}
