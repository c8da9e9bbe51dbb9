/*
 * Loading this class registers the Lego engine's dependencies with LegoDependency once, through
 * its static initializer, and then calls M2Jni.init. The registrations include the LegoMiscImpl
 * host. ensureLoaded exists only to trigger that class loading before a LegoContext is needed.
 * build then creates contexts through LegoContext's builder, optionally tied to a fragment.
 */
package com.valdanor.pinduoduo.lego.impl;

import android.content.Context;
import android.support.v4.app.Fragment;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.dependency.Initializer;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.component.NodeRegistrar;
import com.valdanor.pinduoduo.lego.v8.context.CrashReporter;
import com.valdanor.pinduoduo.lego.v8.context.HybridBridgeFactory;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.context.StorageFactory;
import com.valdanor.pinduoduo.m2.value.DefaultNativeCallback;
import com.valdanor.pinduoduo.m2.m2function.M2Jni;

public class LegoContextHelper implements Initializer {

  static {
    // The JVM runs this block once, on first use of the class. M2Jni.init is called only after all
    // six LegoDependency setters have run.
    LegoDependency.registerBridge(new StorageFactory());
    LegoDependency.registerV8Callback(new NodeRegistrar());
    LegoDependency.setM2Manager(new DefaultNativeCallback());
    LegoDependency.setLoadListener(new CrashReporter());
    LegoDependency.registerFactory(new HybridBridgeFactory());
    LegoDependency.setHost(new LegoMiscImpl());
    M2Jni.init();
    PLog.d("LegoContextHelper", "static init");
  }

  // Calling this loads the class, which runs the registrations above.
  public static void ensureLoaded() {
    PLog.d("LegoContextHelper", "init");
  }

  /**
   * Same as the two-argument build with a null fragment.
   */
  public static LegoContext build(Context context) {
    return build(context, null);
  }

  public static LegoContext build(Context context, Fragment fragment) {
    LegoContext.LegoContextBuilder builder = LegoContext.createBuilder(context);
    // The fragment may be null here; build(Context) always passes null.
    builder.withFragment(fragment);
    return builder.build();
  }

  /**
   * Intentionally empty: the real setup happens in the static block when the class is loaded, not
   * through this Initializer call.
   */
  @Override
  public void init() {
  }
}
