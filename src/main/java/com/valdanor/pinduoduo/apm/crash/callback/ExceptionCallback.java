/*
 * Lets a host receive each captured exception as an ExceptionBean and supply extras through
 * ExceptionExtrasProvider.
 */
package com.valdanor.pinduoduo.apm.crash.callback;

import com.valdanor.pinduoduo.apm.common.api.ExceptionExtrasProvider;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

public interface ExceptionCallback extends ExceptionExtrasProvider {

    default void onException(ExceptionBean exceptionBean) {
    }

}
