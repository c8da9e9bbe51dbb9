/*
 * Common contract for the browser-process, render-process and placeholder implementations. init
 * supplies the providers, logger, reporter and config, and the other methods query or act on the
 * kernel chosen at init.
 */
package garnolix.impl;

import android.content.Context;

import com.android.meco.core.provider.MecoApiProvider;
import com.android.meco.base.provider.MecoComponentProvider;
import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.track.MecoReporter;

import meco.logger.ILogger;

public interface MecoApi {
  void init(Context context, MecoComponentProvider listener, MecoApiProvider bizConfig, ILogger logger,
      MecoReporter reporter, ConfigSource kernelConfig);

  void preload(boolean useCache);

  boolean isReady();

  boolean isCoreInitFinish();

  boolean isMecoWebView();

  void notifyMecoComponentUpdate();

  String getMecoCoreVersion();
}
