/*
 * Placeholder implementation in which every method only logs a warning that Meco must be
 * initialized first, then does nothing or returns false or an empty version. Callers holding it
 * get "not ready" answers instead of exceptions.
 */
package garnolix.impl;

import android.content.Context;

import com.android.meco.core.provider.MecoApiProvider;
import com.android.meco.base.provider.MecoComponentProvider;
import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.track.MecoReporter;

import meco.logger.ILogger;
import meco.logger.MLog;

public class DummyMecoImpl implements MecoApi {
  @Override
  public void init(Context context, MecoComponentProvider listener, MecoApiProvider bizConfig, ILogger logger,
      MecoReporter reporter, ConfigSource kernelConfig) {
    MLog.w("Meco.DummyMecoImpl", "init: should init meco first");
  }

  @Override
  public void preload(boolean useCache) {
    MLog.w("Meco.DummyMecoImpl", "preload: should init meco first");
  }

  @Override
  public boolean isReady() {
    MLog.w("Meco.DummyMecoImpl", "isReady: should init meco first");
    // false here means the kernel is not ready, the same answer BrowserMecoImpl gives before
    // setup.
    return false;
  }

  @Override
  public boolean isCoreInitFinish() {
    MLog.w("Meco.DummyMecoImpl", "isCoreInitFinish, should init meco first");
    return false;
  }

  @Override
  public boolean isMecoWebView() {
    MLog.w("Meco.DummyMecoImpl", "isMecoWebView: should init meco first");
    return false;
  }

  @Override
  public void notifyMecoComponentUpdate() {
    MLog.w("Meco.DummyMecoImpl", "notifyMecoComponentUpdate: should init meco first");
  }

  @Override
  public String getMecoCoreVersion() {
    MLog.w("Meco.DummyMecoImpl", "getMecoCoreVersion: should init meco first");
    return "";
  }
}
