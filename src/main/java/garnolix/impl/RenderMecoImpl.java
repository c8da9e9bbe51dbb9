/*
 * Render-process implementation. init passes only the context, business config and kernel config
 * to RenderProcessMeco, and the core version is read back from it. The remaining methods are empty
 * or return false, because no kernel is selected through this class.
 */
package garnolix.impl;

import android.content.Context;

import com.android.meco.core.provider.MecoApiProvider;
import com.android.meco.base.provider.MecoComponentProvider;
import com.android.meco.core.config.ConfigSource;
import com.android.meco.core.track.MecoReporter;

import meco.core.RenderProcessMeco;
import meco.logger.ILogger;

public class RenderMecoImpl implements MecoApi {
  private RenderMecoImpl() {
  }

  /**
   * Lazy holder idiom: one instance, created on the first call in a thread-safe way.
   */
  public static RenderMecoImpl getInstance() {
    return InstanceHolder.instance;
  }

  @Override
  public void init(Context context, MecoComponentProvider listener, MecoApiProvider bizConfig, ILogger logger,
      MecoReporter reporter, ConfigSource kernelConfig) {
    RenderProcessMeco.getInstance().init(context, bizConfig, kernelConfig);
  }

  @Override
  public void preload(boolean useCache) {
  }

  @Override
  public boolean isReady() {
    return false;
  }

  @Override
  public boolean isCoreInitFinish() {
    return false;
  }

  @Override
  public boolean isMecoWebView() {
    return false;
  }

  @Override
  public void notifyMecoComponentUpdate() {
  }

  @Override
  public String getMecoCoreVersion() {
    // Unlike the other queries, this reads a live value from RenderProcessMeco, which depends on
    // its init having run.
    return RenderProcessMeco.getInstance().getCoreVersion();
  }

  private static class InstanceHolder {
    static final RenderMecoImpl instance = new RenderMecoImpl();
  }
}
