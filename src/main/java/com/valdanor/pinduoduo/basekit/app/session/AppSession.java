/*
 * Holds per-process session data behind one lazily created singleton. The channel comes from the
 * package name that Foundation's app tools report, and it is cached after the first getChannel
 * call. Account data lives in a single AccountInfo created with the session and is exposed through
 * many getters. Device identifiers are read from and written to SecurePrefs, either directly or
 * through the shared DeviceIds object.
 */
package com.valdanor.pinduoduo.basekit.app.session;

import android.text.TextUtils;

import com.melvetor.android.common.auth.session.UserSession;
import com.melvetor.android.common.auth.session.UserSessionImpl;
import com.melvetor.android.common.prefs.SecurePrefs;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.foundation.Foundation;

public class AppSession {
  /**
   * Volatile, so the double-checked locking in getInstance makes other threads see a fully
   * constructed object.
   */
  private static volatile AppSession instance;

  private UserSession authProvider;

  private String channel;

  private final AccountInfo accountInfo = new AccountInfo(this);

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
   * Never returns null: a missing or empty channel becomes "gw".
   */
  private String fetchChannel() {
    String channelV2 = Foundation.getInstance().getAppTools().getPackageName();
    String tempChannel;
    // A null package name is logged, and the empty check below then turns it into the default.
    if (channelV2 != null)  {
      tempChannel = channelV2;
      Logger.i("PddApp", "getChannel " + tempChannel);
    } else {
      Logger.i("PddApp", "get foundation appTools channelV2 fail");
      tempChannel = null;
    }

    return TextUtils.isEmpty(tempChannel)? "gw": tempChannel;
  }

  public String getChannel() {
    if (channel != null) {
      return channel;
    }

    // The first fetched value is stored, so later changes in Foundation are not picked up; because
    // fetchChannel never returns null, the value is fetched only once.
    return channel = fetchChannel();
  }

  public UserSession getAuthProvider() {
    if (authProvider != null) {
      return authProvider;
    }

    // When no provider has been set, each call builds a new UserSessionImpl that is not stored.
    return new UserSessionImpl();
  }

  public String getDeviceId() {
    // Returns SecurePrefs' unique id, which is not the value that DeviceIds.getDeviceId reads.
    return SecurePrefs.getUniqueId();
  }

  /**
   * Accepts only a UserSessionImpl, although getAuthProvider returns the wider UserSession type.
   */
  public void setAuthProvider(UserSessionImpl authProvider) {
    this.authProvider = authProvider;
  }

  /**
   * The signed-in account; the same object under each of the names the callers use.
   */
  public AccountInfo getUserInfo() {
    return accountInfo;
  }

  public AccountInfo getAccount() {
    return accountInfo;
  }

  public AccountInfo getCurrentUser() {
    return accountInfo;
  }

  public AccountInfo getUser() {
    return accountInfo;
  }

  public AccountInfo getLoginInfo() {
    return accountInfo;
  }

  public AccountInfo getSessionInfo() {
    return accountInfo;
  }

  public AccountInfo getInfo() {
    return accountInfo;
  }

  public AccountInfo getAccountInfo() {
    return accountInfo;
  }

  public AccountInfo getConfig() {
    return accountInfo;
  }

  public AccountInfo getAppConfig() {
    return accountInfo;
  }

  public AccountInfo getState() {
    return accountInfo;
  }

  public AccountInfo getProfile() {
    return accountInfo;
  }

  public String getUid() {
    return accountInfo.getUid();
  }

  public String getUserId() {
    return accountInfo.getUid();
  }

  /** The device's pdd id, which the trackers and the secure SDK send as "pid". */
  public String getPddId() {
    return SecurePrefs.getPddId();
  }

  public String getPid() {
    return getPddId();
  }

  /** The device ids saved at sign-in (DeviceInfoStore), kept in the secure store. */
  public DeviceIds getPrefs() {
    return DEVICE_IDS;
  }

  /**
   * Static, so every caller of getPrefs shares one DeviceIds; the object holds no state and only
   * forwards calls to SecurePrefs.
   */
  private static final DeviceIds DEVICE_IDS = new DeviceIds();

  public static class DeviceIds {
    public String getDeviceId() {
      return SecurePrefs.getDeviceId();
    }

    public void setDeviceId(String deviceId) {
      SecurePrefs.setDeviceId(deviceId);
    }

    public void setUniqueId(String uniqueId) {
      SecurePrefs.setUniqueId(uniqueId);
    }
  }
}
