package com.valdanor.pinduoduo.basekit.app.session;

import android.text.TextUtils;

import com.melvetor.android.common.auth.session.UserSession;
import com.melvetor.android.common.auth.session.UserSessionImpl;
import com.melvetor.android.common.prefs.SecurePrefs;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;
import com.valdanor.pinduoduo.arch.foundation.scheduler.Valuable;

public class AppSession {
  /**
   * Must stay volatile so the double-checked locking in getInstance publishes a fully built
   * instance.
   */
  private static volatile AppSession instance;

  private UserSession authProvider;

  private String channel;

  private AppSession() {
  }

  public static AppSession getInstance() {
    if (instance == null) {
      synchronized (AppSession.class) {
        if (instance == null) {
          instance = new AppSession();
        }
      }
    }
    return instance;
  }

  /**
   * Never returns null: a missing scheduler or an empty value both become "gw".
   */
  private String fetchChannel() {
    Valuable<String> channelV2 = Foundation.getInstance().getAppTools().getScheduler();
    String tempChannel;
    if (channelV2 != null)  {
      tempChannel = channelV2.get();
      Logger.i("PddApp", "getChannel " + tempChannel);
    } else {
      Logger.i("PddApp", "get foundation appTools channelV2 fail");
      tempChannel = null;
    }

    return TextUtils.isEmpty(tempChannel)? "gw": tempChannel;
  }

  /**
   * Fetched once and then cached. Because fetchChannel never returns null, later calls never fetch
   * again.
   */
  public String getChannel() {
    if (channel != null) {
      return channel;
    }

    return channel = fetchChannel();
  }

  /**
   * With no provider set, every call builds a new UserSessionImpl that is not stored.
   */
  public UserSession getAuthProvider() {
    if (authProvider != null) {
      return authProvider;
    }

    return new UserSessionImpl();
  }

  public String getDeviceId() {
    return SecurePrefs.getUniqueId();
  }

  public void setAuthProvider(UserSessionImpl authProvider) {
    this.authProvider = authProvider;
  }
}
