/*
 * Registers activity lifecycle listeners on the application: the page stack tracker on every
 * start, and the page-timing callbacks only when APM reporting is enabled.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.apm.page_time.PageTimeRecorderManager;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.util.PageStackManager;

/**
 * 监听页面级别的生命周期回调
 */
public class LifecycleCallbackInitTask implements AppCreateCallback {
  @Override
  public void onAppCreate(Application application) {
    application.registerActivityLifecycleCallbacks(PageStackManager.getInstance());
    // The flag is read once here, so turning reporting on later adds no page-timing callbacks
    // until the next start.
    if (ApmPageUtils.isApmReportEnabled()) {
      application.registerActivityLifecycleCallbacks(PageTimeRecorderManager.getInstance().getActivityCallbacks());
    }
  }
}
