/*
 * Error sink that LegoDependency.setLoadListener installs into LegoCrashReporter; it takes
 * Throwables and ExtraInfoProvider registrations.
 */
package com.valdanor.pinduoduo.lego.dependency;

import com.valdanor.pinduoduo.lego.v8.context.ExtraInfoProvider;

public interface ErrorHandler {
   void onError(Throwable th);

   void registerProvider(ExtraInfoProvider provider);
}
