package com.valdanor.pinduoduo.bridge;

import android.util.Log;

import com.valdanor.pinduoduo.bridge.support.Toggle;

/**
 * Lazily creates one Toggle and reuses it; supportClass is never assigned here, so without it the
 * default Toggle is used.
 */
public class SupportLoader {
  private static volatile SupportLoader instance;

  private Class<? extends Toggle> supportClass;
  private Toggle cachedSupport;

  private SupportLoader() {

  }


  /**
   * Double-checked locking; the volatile field keeps other threads from seeing a half-built
   * loader.
   */
  public static Toggle getSupport() {
    if (instance == null) {
      synchronized (SupportLoader.class) {
        if (instance == null) {
          instance = new SupportLoader();
        }
      }
    }

    return instance.getCachedSupport();
  }

  private Toggle getCachedSupport() {
    // The cached Toggle is read and written outside any lock, so two threads may each create one
    // on first use.
    if (this.cachedSupport != null) {
      return this.cachedSupport;
    }

    this.cachedSupport = createSupport();

    if (this.cachedSupport != null) {
      return this.cachedSupport;
    }

    // The fallback is not cached, so a failed creation is retried and a new default built on every
    // call.
    return new DefaultSupport();
  }

  private Toggle createSupport() {
    if (supportClass != null) {
      try {
        // Any instantiation failure is logged and turned into null so the caller falls back.
        return supportClass.newInstance();
      } catch (Exception e) {
        Log.e("SupportHtqService", "" + e);
      }
    }

    return null;
  }

  static class DefaultSupport implements Toggle {
    @Override
    public boolean isEnabled() {
      return true;
    }
  }


}
