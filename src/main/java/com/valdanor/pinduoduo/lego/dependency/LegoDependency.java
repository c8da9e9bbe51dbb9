/*
 * Static wiring point that installs the app's implementations into engine registries and holds the
 * single LegoHost. The register and set methods forward each provider to its static owner
 * (LegoContext, ComponentRegistry, OpDispatcher, OpCaller, LegoCrashReporter). getHost is the read
 * side that engine code uses, and setHost must run before it or getHost throws.
 */
package com.valdanor.pinduoduo.lego.dependency;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.v8.context.ComponentRegistry;
import com.valdanor.pinduoduo.lego.v8.context.LegoCrashReporter;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import xmg.mobilebase.lego.c_m2.bridge.OpCaller;

public class LegoDependency {
   private static LegoHost host;
   private static volatile boolean initialized = false;
   private static Class<? extends Initializer> initializerClass = null;

   public static void registerBridge(ExtensionProvider provider) {
      LegoContext.setLocalStorageFactory(provider);
   }

   public static void registerV8Callback(ModuleCallback callback) {
      ComponentRegistry.register(callback);
   }

   public static void setM2Manager(FunctionManagerProvider m2) {
      // getFunctionManager is called once for each target, so each one receives whatever its own
      // call returns.
      OpDispatcher.setHandler(m2.getFunctionManager());
      OpCaller.setM2FuncManager(m2.getFunctionManager());
   }

   public static void setLoadListener(ErrorHandler listener) {
      LegoCrashReporter.setHandler(listener);
   }

   public static void registerFactory(RuntimeFactory factory) {
      LegoContext.setElementFactory(factory);
   }

   /**
    * On the first call, runs a reflectively created Initializer if a class is set, swallowing its
    * exceptions, then marks the step done whether or not it worked, so it is never retried. A
    * missing host is logged through PLog before the IllegalStateException is thrown.
    */
   public static LegoHost getHost() {
      if (!initialized) {
         Class<? extends Initializer> clazz = initializerClass;
         if (clazz != null) {
            try {
               clazz.newInstance().init();
            } catch (Exception unused) {
            }
         }
         initialized = true;
      }
      LegoHost legoHost = host;
      if (legoHost != null) {
         return legoHost;
      }
      IllegalStateException th = new IllegalStateException("依赖未注入！！！");
      PLog.e("Lego-Dependency", th.getMessage(), th);
      throw th;
   }

   public static void setHost(LegoHost h) {
      host = h;
      // Marks initialization done, so a later getHost skips the Initializer step and only checks
      // the host.
      initialized = true;
   }
}
