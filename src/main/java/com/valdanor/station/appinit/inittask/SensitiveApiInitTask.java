/*
 * Installs the policy that SensitiveApiGuard consults. Whether sensitive APIs may be called comes
 * from PolicyUtils each time isAllowed runs, and reports are written to the info log.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;

import com.valdanor.core.log.Logger;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.biztools.utils.policy.PolicyUtils;
import xmg.mobilebase.sensitiveapi.ApiPolicy;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class SensitiveApiInitTask implements AppCreateCallback {
  @Override
  public void onAppCreate(Application application) {
    Logger.i("SensitiveApiInit", "init " + "SensitiveApiInit");
    SensitiveApiGuard.setPolicy(new ApiPolicy() {
      @Override
      public boolean isAllowed() {
        return PolicyUtils.isApiAllowed();
      }

      @Override
      public void report(String tag, String msg) {
        Logger.i(tag, msg);
      }
    });
  }
}
