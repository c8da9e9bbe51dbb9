/*
 * Loads the required tronav native library once, and the optional tronavx library whenever it
 * becomes available. loadTronav loads tronav under the class lock and then always calls
 * fetchTronavx. fetchTronavx tries tronavx locally and, if that fails, asks DynamicSoUtil to fetch
 * it and retries from the ready listener. A successful tronavx load posts notifyCallbacks to a
 * Handler, which runs every LoadCallback in sCallbacks.
 */
package com.valdanor.pdd_av_foundation.tronav;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;
import com.valdanor.station.util.SoLoaderUtil;

import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

public class TronAvLoader {
  private static volatile boolean sTronavLoaded = false;
  private static volatile boolean sTronavxLoaded = false;
  /**
   * Copy-on-write, so notifyCallbacks can iterate while callbacks are added or removed on other
   * threads.
   */
  private static final CopyOnWriteArrayList<LoadCallback> sCallbacks = new CopyOnWriteArrayList<>();

  public interface LoadCallback {
    void onLoaded();
  }

  public static boolean loadTronav() {
    // Double-checked: the volatile read skips the lock after success, and a failed load is retried
    // on the next call.
    if (!sTronavLoaded) {
      synchronized (TronAvLoader.class) {
        if (!sTronavLoaded) {
          sTronavLoaded = loadSo("tronav");
        }
      }
    }
    // Runs on every call, even when tronav failed, so tronavx is always attempted.
    fetchTronavx();
    return sTronavLoaded;
  }


  public static boolean fetchTronavx() {
    // Tries a local load first; the remote fetch is requested only while tronavx is still not
    // loaded.
    loadTronavxAndNotify();
    if (!sTronavxLoaded) {
      // The listener calls back into this class: with the flag off it tries the load once,
      // without starting another fetch if the load fails again.
      DynamicSoUtil.checkAndFetchSo(Collections.singletonList("tronavx"), new DynamicSoUtil.OnReadyListener() {
        @Override
        public void onReady(String soName) {
          Logger.i("TronAVApi", "checkAndFetchSo onReady " + soName);

          boolean useLoadOptimization = SafeCalls.parseBooleanSafely(
                  ExpConfigShell.getInstance().getConfig("ab_tronavx_load_opti_6800", "false"));

          if (useLoadOptimization) {
            Logger.i("TronAVApi", "load tronavx inner");
            ensureTronavxLoaded();
          } else {
            loadTronavxAndNotify();
          }
        }
      });
    }
    // Returns the state right after the local attempt; a load done later by the listener is not
    // reflected in this result.
    return sTronavxLoaded;
  }

  public static boolean isTronavxLoaded() {
    if (sTronavxLoaded) {
      return true;
    }
    // The synchronized read waits for a load in progress on another thread to finish.
    synchronized (TronAvLoader.class) {
      return sTronavxLoaded;
    }
  }

  static void ensureTronavxLoaded() {
    loadTronavxAndNotify();
  }

  /**
   * Turns any load error into false and logs it, so callers never see the throwable.
   */
  private static boolean loadSo(String soName) {
    try {
      SoLoaderUtil.loadSo(soName);
      Logger.i("TronAVApi", soName + " load succ");
      return true;
    } catch (Throwable t) {
      Logger.i("TronAVApi", soName + " load failed:" + Log.getStackTraceString(t));
      return false;
    }
  }

  private static void loadTronavxAndNotify() {
    // Returns before locking once loaded, so this path posts no further notification.
    if (sTronavxLoaded) {
      return;
    }
    synchronized (TronAvLoader.class) {
      if (!sTronavxLoaded) {
        sTronavxLoaded = loadSo("tronavx");
      }
      if (sTronavxLoaded) {
        try {
          // Callbacks run on the caller's looper if it has one, else on the main looper, and
          // always after this method returns.
          Looper looper = Looper.myLooper();
          if (looper == null) {
            looper = Looper.getMainLooper();
          }
          Handler handler = new Handler(looper);
          handler.post(() -> notifyCallbacks());
          Logger.i("TronAVApi", "Post callback called");
        }catch (Throwable t){
          Logger.i("TronAVApi", "Post callback failed " +Log.getStackTraceString(t));
        }

      }
    }
  }

  private static void notifyCallbacks() {
    Logger.i("TronAVApi", "onLoadSucc called");
    for (LoadCallback c : sCallbacks) {
      c.onLoaded();
    }
  }
}
