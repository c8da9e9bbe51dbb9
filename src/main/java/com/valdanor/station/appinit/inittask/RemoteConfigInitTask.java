/*
 * Connects the remote config and A/B test libraries to the app at creation. onAppCreate first
 * installs a provider that supplies storage, headers, identifiers, hosts and push-driven filter
 * updates. It then adds a report interceptor that writes the A/B group tag into custom reports,
 * registers the A/B and configuration implementations, and subscribes to login changes. The
 * provider is installed before any other RemoteConfig call in this file. On each login status
 * message, onReceive passes the current user id to RemoteConfig.
 */
package com.valdanor.station.appinit.inittask;

import android.app.Application;
import android.text.TextUtils;

import com.melvetor.android.common.auth.session.UserSession;
import com.melvetor.android.common.prefs.StationPrefs;
import com.melvetor.android.common.util.DeviceUtils;
import com.tencent.mars.xlog.PLog;
import com.valdanor.basiccomponent.titan.Titan;
import com.valdanor.basiccomponent.titan.push.ITitanPushHandler;
import com.valdanor.basiccomponent.titan.push.TitanPushMessage;
import com.valdanor.core.ab.AbTestRegistry;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.report.ReportType2;
import com.valdanor.core.track.api.report.model.BaseReportParams;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ConfigSnapshot;
import com.valdanor.pinduoduo.arch.config.ConfigStore;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.RemoteConfigProvider;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.functional.Lazies;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.basekit.message.MessageReceiver;
import com.valdanor.pinduoduo.pmm.PMMReport;
import com.valdanor.pinduoduo.pmm.interceptor.IPMMInterceptor;
import com.valdanor.pinduoduo.pmm.interceptor.PMMInterceptorType;
import com.valdanor.pinduoduo.remote_config_default_impl.MmkvConfigImpl;
import com.valdanor.pinduoduo.remote_config_default_impl.Security;
import com.valdanor.station.appinit.callback.AppCreateCallback;
import com.valdanor.station.appinit.core.AbTestImpl;
import com.valdanor.station.appinit.core.ConfigurationImpl;
import com.valdanor.station.appinit.core.EmptyConfigListener;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.network.RequestUtil;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * 初始化abTest和remoteConfig
 */
public class RemoteConfigInitTask implements MessageReceiver, AppCreateCallback {


  /**
   * Adds the ab_tag to EXP reports, stamped with the report's creation time. A null params is ignored.
   */
  private void registerPmmInterceptor() {
    // The interceptor runs on EXP-type reports and forwards every field plus the creation time.
    // The group tag is then written into the report's own tags map in place.
    PMMReport.getInstance().registerInterceptor(PMMInterceptorType.EXP, new IPMMInterceptor() {
      @Override
      public void intercept(BaseReportParams params) {
        if (params == null) return;
        long timestamp = params.getCreateTime();
        reportAbTag(params.getReportType(), timestamp, params.getTags(), params.getExtras(), params.getLongFields(), params.getFloatFields());
      }
    });
  }

  /**
   * Only custom and custom-error reports are tagged. reportStats computes the group tag from the
   * report fields, and a non-empty result is put under "ab_tag" into strParams, which changes the
   * caller's map. Example: a CUSTOM_REPORT whose reportStats returns a non-empty tag ends up with
   * that tag in its tags. Any other type returns before reportStats is called.
   */
  private static void reportAbTag(ReportType2 type, long timestamp, Map<String, String> strParams, Map<String, String> stringParams, Map<String, List<Long>> longParams, Map<String, List<Float>> floatParams) {
    if (type == null || !(ReportType2.CUSTOM_REPORT.equals(type) || ReportType2.CUSTOM_ERROR_REPORT.equals(type))) {
      return;
    }

    String groupTag = RemoteConfig.getInstance().reportStats(true, type, timestamp, strParams, stringParams, longParams, floatParams);
    if (TextUtils.isEmpty(groupTag)) {
      return;
    }
    // The tag is still computed when strParams is null, but then there is no map to store it in.
    if (strParams == null) return;
    NullSafeOps.safeMapPut(strParams, "ab_tag", groupTag);
  }

  /**
   * Registers AbTestImpl as the backing implementation for the A/B test registry and
   * ConfigurationImpl for the Configuration facade.
   */
  private void initConfigAndAbTest() {
    // init impl
    AbTestRegistry.register(AbTestImpl.class);
    // init impl
    Configuration.getInstance().init(ConfigurationImpl.class);
  }


  @Override
  public void onAppCreate(Application application) {
    // The provider goes in first, because the interceptor, the A/B registration and the debug
    // toggles below all go through RemoteConfig.
    RemoteConfig.setProvider(new RemoteConfigProvider() {
      @Override
      public Supplier<ConfigStore> getConfigStore(String appKey, boolean config) {
        // Memoizing means each returned supplier builds its MmkvConfigImpl on the first get() and
        // reuses that instance afterwards, so no store is created until it is asked for.
        return Lazies.memoize(new Supplier<ConfigStore>() {
          @Override
          public ConfigStore get() {
            return new MmkvConfigImpl(appKey, config);
          }
        });
      }

      @Override
      public void onStatsReport(long timestamp, Map<String, String> param, Map<String, String> shadow_param, Map<String, Long> values) {

      }

      @Override
      public ConfigInfo getHeader() {
        return new ConfigInfo("APP_KEY_PLACEHOLDER", "APP_ID_PLACEHOLDER", "netbar_Android");
      }

      @Override
      public String getAppKey() {
        // Returns "" rather than null when there is no session, the same fallback onReceive uses.
        UserSession userSession = AppSession.getInstance().getAuthProvider();
        return userSession == null ? "" : userSession.getUserId();
      }

      @Override
      public void onFilterRegistered(ConfigPredicate predicate) {
        // Pushes with biz type 270009 pass their body straight to predicate.accept, and returning
        // true marks the push as handled. A null message, a null predicate and any other biz type
        // return false without touching the predicate.
        Titan.registerTitanPushHandler(270009, new ITitanPushHandler() {
          @Override
          public boolean handleMessage(TitanPushMessage titanPushMessage) {
            if (titanPushMessage == null || predicate == null) {
              Logger.i("RemoteConfigInitTask", "titanPushMessage null");
              return false;
            }
            Logger.i("RemoteConfigInitTask", "handleMessage:" + titanPushMessage.bizType);
            if (titanPushMessage.bizType != 270009) {
              return false;
            }

            predicate.accept(titanPushMessage.msgBody);
            return true;
          }
        });
      }

      @Override
      public void onConfigLoaded(Map<String, String> map) {

      }

      @Override
      public ConfigSnapshot getConfigSnapshot() {
        return new EmptyConfigListener();
      }

      @Override
      public String getDeviceId() {
        return DeviceUtils.getDeviceId(Foundation.getInstance().getApplication());
      }

      @Override
      public String getSessionId() {
        // Reports the ABI of the running process: arm64-v8a in a 64-bit process, otherwise
        // armeabi-v7a.
        return DeviceUtils.is64BitProcess() ? "arm64-v8a" : "armeabi-v7a";
      }

      @Override
      public Map<String, String> getCache() {
        // Hands RemoteConfig the default request headers built by RequestUtil.
        return RequestUtil.defaultHeaders();
      }

      @Override
      public ConfigValueProvider getValueProvider() {
        return new ConfigValueProvider() {
          @Override
          public String getValueFor(boolean isOnline) {
            // Chooses the API host for the online or offline environment through ServiceEnv.
            return ServiceEnv.getApiHostByFlag(isOnline);
          }

          @Override
          public String getDefaultValue() {
            return null;
          }

          @Override
          public String getFallbackValue() {
            // The config file host; as EnvConfig does for the API, a stored "config_host" (startup
            // switch store) moves it in debug or silent builds only.
            return AppInfo.isSilent() || AppInfo.isDebugEnabled() ? ServiceEnv.startupSwitch.getString("config_host", null) : null;
          }
        };
      }

      @Override
      public String getSetting(int i) {
        // Settings and byte values are looked up by index in Security; the index is passed through
        // unchanged.
        return Security.getString(i);
      }

      @Override
      public byte[] getBytes(int i) {
        return Security.getByte(i);
      }

      @Override
      public boolean isDebug() {
        // Returns the app's foreground state as read from Foundation's app tools.
        return Foundation.getInstance().getAppTools().isForeground();
      }
    });
    registerPmmInterceptor();
    initConfigAndAbTest();
    // Subscribes this task to login status changes so onReceive can update the user id.
    MessageCenter2.getInstance().registerReceivers(this, Arrays.asList("message_login_status_changed"));

    // Only silent or debug builds set the init flag and read the two persisted switches. Both
    // switches default to false, so neither store is enabled unless its key was stored as true.
    if (AppInfo.isSilent() || AppInfo.isDebugEnabled()) {
      RemoteConfig.setInitFlag(true);
      if (StationPrefs.getPrefs().getBoolean("app_info_test_ab_enable", false)) {
        RemoteConfig.getInstance().getDebugStore().setEnabled(true);
      }
      if (StationPrefs.getPrefs().getBoolean("app_info_test_config_enable", false)) {
        RemoteConfig.getInstance().getStore().setEnabled(true);
      }
    }

  }

  @Override
  public void onReceive(JsonMessage message) {
    // Null messages and messages without a name return here, before the switch, which would throw
    // on a null string.
    if (message == null) {
      return;
    }
    String messageName = message.name;
    if (TextUtils.isEmpty(messageName)) {
      return;
    }
    switch (messageName) {
      case "message_login_status_changed":
        // Uses "" when no session exists after a login status change, as after logout.
        UserSession userSession = AppSession.getInstance().getAuthProvider();
        String userId = userSession == null ? "" : userSession.getUserId();
        PLog.i("RemoteConfigInitTask", "userId=%s", userId);
        // Forwards the id on every login status message, including repeats that carry the same id.
        RemoteConfig.getInstance().setProcessName(userId);
        break;
    }
  }


}
