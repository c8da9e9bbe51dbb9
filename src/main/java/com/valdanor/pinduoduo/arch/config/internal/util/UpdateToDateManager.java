/*
 * Stores one boolean, whether config data is up to date, in a key-value store named
 * "data_update_status" taken from the RemoteConfig provider. get() returns a single process-wide
 * instance. Every read and write locks the shared static AtomicBoolean, so they run one at a time.
 * A read with nothing stored returns true.
 */
package com.valdanor.pinduoduo.arch.config.internal.util;

import com.valdanor.pinduoduo.arch.config.internal.ConfigStoreKv;

import com.valdanor.pinduoduo.arch.config.MyMMKV;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;

import java.util.concurrent.atomic.AtomicBoolean;

public class UpdateToDateManager {

  private Supplier<MyMMKV> updateStatusMMKV;
  private final static String IS_CONFIG_UP_TO_DATE = "is_config_up_to_date";
  private final static AtomicBoolean configUpdateToDate = new AtomicBoolean(false);

  /**
   * Volatile is needed for the double-checked locking in get(), so another thread never sees a
   * half-built instance.
   */
  private static volatile UpdateToDateManager INSTANCE = null;

  public static UpdateToDateManager get() {
    if (INSTANCE == null) {
      synchronized (UpdateToDateManager.class) {
        if (INSTANCE == null) {
          INSTANCE = new UpdateToDateManager();
        }
      }
    }

    return INSTANCE;
  }

  UpdateToDateManager() {
    updateStatusMMKV = ConfigStoreKv.of(RemoteConfig.getProvider().getConfigStore("data_update_status", true));
  }

  public boolean isConfigUpdateToDate() {
    synchronized (configUpdateToDate) {
      // A missing key defaults to true, so the config counts as up to date until a false is
      // written.
      return updateStatusMMKV.get().getBoolean(IS_CONFIG_UP_TO_DATE, true);
    }
  }

  public void updateConfigStatus(boolean status) {
    synchronized (configUpdateToDate) {
      updateStatusMMKV.get().putBoolean(IS_CONFIG_UP_TO_DATE, status);
    }
  }

}
