package garnolix.impl;

import android.content.Context;

import com.android.meco.sdk.biz.BizConfig;
import com.android.meco.sdk.biz.ImageTask;
import com.android.meco.sdk.config.KernelConfig;
import com.android.meco.sdk.report.PlaySessionConfigLoader;

import meco.logger.ILogger;

/**
 * Kernel facade with one implementation per process role and a no-op default.
 */
public interface MecoApi {
  void init(Context context, ImageTask listener, BizConfig bizConfig, ILogger logger,
      PlaySessionConfigLoader reporter, KernelConfig kernelConfig);

  void preload(boolean useCache);

  boolean isReady();

  boolean isCoreInitFinish();

  boolean isMecoWebView();

  void notifyMecoComponentUpdate();

  /**
   * Implementations return an empty string when the version is unknown.
   */
  String getMecoCoreVersion();
}
