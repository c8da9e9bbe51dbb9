/*
 * Lets a host hear when a crash begins and then receive the finished ExceptionBean, while also
 * supplying extras through the ExceptionExtrasProvider it extends.
 */
package com.valdanor.pinduoduo.apm.crash.callback;

import com.valdanor.pinduoduo.apm.common.api.ExceptionExtrasProvider;
import com.valdanor.pinduoduo.apm.crash.data.ExceptionBean;

public interface CrashReportCallback extends ExceptionExtrasProvider {

    default void onCrashBegin() {
    }

    default void onCrashReport(ExceptionBean exceptionBean) {
    }

}
