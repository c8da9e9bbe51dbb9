/*
 * Gives static access to one tracking backend, chosen by class. TrackerRegistry records a
 * TrackerProvider class in the ITracker singleton. The first accessor call that finds it builds an
 * instance through Reflector and caches it. The accessors then hand out that provider's reporter,
 * error builder, listener or event tracker. Until a class is registered, or while building it
 * throws, each call gets a new DummyTrackerImpl.
 */
package com.valdanor.core.track;

import com.valdanor.core.log.Logger;
import com.valdanor.core.track.api.IEventTrack;
import com.valdanor.core.track.api.ErrorBuilder;
import com.valdanor.core.track.api.KvReporter;
import com.valdanor.core.track.api.report.ReportListener;
import com.valdanor.core.track.impl.DummyTrackerImpl;
import com.valdanor.core.track.impl.TrackerProvider;
import com.valdanor.pinduoduo.reflect.Reflector;

public class ITracker {

  private static volatile ITracker instance = null;
  private TrackerProvider impl;
  private Class<? extends TrackerProvider> implClass;

  private ITracker() {
  }

  /**
   * The instance is created under a lock, so threads that race here all receive the same one.
   */
  static ITracker getInstance() {
    if (instance == null) {
      synchronized (ITracker.class) {
        if (instance == null) {
          instance = new ITracker();
        }
      }
    }

    return instance;
  }

  @Deprecated
  public static KvReporter cmtKV() {
    TrackerProvider backend = obtainImpl();
    return backend.getReporter();
  }

  @Deprecated
  public static ErrorBuilder error() {
    TrackerProvider backend = obtainImpl();
    return backend.getBuilder();
  }

  public static ReportListener PMMReport() {
    TrackerProvider backend = obtainImpl();
    return backend.getListener();
  }

  public static IEventTrack event() {
    return obtainImpl().getEventTrack();
  }

  /**
   * The cached impl is checked before implClass, so registering another class after the first
   * successful build has no effect.
   */
  private static TrackerProvider obtainImpl() {
    TrackerProvider target = getInstance().impl;
    if (target != null) {
      return target;
    }
    Class implClass = getInstance().implClass;
    if (implClass != null) {
      try {
        target = (TrackerProvider) Reflector.of(implClass, "ITracker").newInstance();
        getInstance().impl = target;
      } catch (Exception e) {
        // After a failure, impl stays null, so the next accessor call tries to build the provider
        // again.
        Logger.e("Pdd.ITracker", e);
      }
    }

    return target == null ? new DummyTrackerImpl() : target;
  }

  void setImplClass(Class<? extends TrackerProvider> implClass) {
    this.implClass = implClass;
  }
}
