/*
 * Resolves six report IDs through a lazily created CacheStrategyProvider held by a singleton. When
 * first needed, the provider is instantiated by reflection from BusinessRegistry.monitorClass, and
 * each getReportId method then asks its cache strategy for one value. When no provider can be
 * built, a new ImageTask serves that call, and the reflective load is tried again on the next
 * call.
 */
package com.valdanor.pinduoduo.glide.monitor;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.glide.business.BusinessRegistry;
import com.valdanor.pinduoduo.reflect.Reflector;

public class ReportIdManager {

    private volatile static ReportIdManager instance;

    private CacheStrategyProvider impl;

    private ReportIdManager() {

    }

    static ReportIdManager getInstance() {
        if (instance == null) {
            instance = new ReportIdManager();
        }
        return instance;
    }

    public static int getReportIdA() {
        return getImpl().getCacheStrategy().getReportIdA();
    }

    public static int getReportIdB() {
        return getImpl().getCacheStrategy().getReportIdB();
    }

    public static int getReportIdC() {
        return getImpl().getCacheStrategy().getReportIdC();
    }

    public static int getReportIdD() {
        return getImpl().getCacheStrategy().getReportIdD();
    }

    public static int getReportIdE() {
        return getImpl().getCacheStrategy().getReportIdE();
    }

    public static int getReportIdF() {
        return getImpl().getCacheStrategy().getReportIdF();
    }

    private static CacheStrategyProvider getImpl() {
        CacheStrategyProvider engine = getInstance().impl;
        if (engine == null) {
            engine = loadImpl();
            getInstance().impl = engine;
        }
        // The ImageTask fallback is not stored in impl, so an absent or failing monitor class
        // costs a new reflection attempt and a new ImageTask on every call.
        return engine == null ? new ImageTask() : engine;
    }

    private static CacheStrategyProvider loadImpl() {
        Class implCls = BusinessRegistry.monitorClass;
        if (implCls == null) {
            return null;
        }

        // Any exception from finding or constructing the subclass is logged and leaves impl
        // unchanged, so the method returns whatever impl already held.
        try {
            Reflector reflector = Reflector.ofSubclass(implCls, CacheStrategyProvider.class, "image");
            CacheStrategyProvider engine = (CacheStrategyProvider) reflector.newInstance();
            getInstance().impl = engine;
        } catch (Exception e) {
            Logger.e("Image.ReportId", "implCls: %s, newInstance occur e: %s", implCls.toString(), e.toString());
        }

        return getInstance().impl;
    }
}
