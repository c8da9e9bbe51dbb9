/*
 * Maps a method id to the patch object that handles it, loading and instantiating the dispatch
 * class through the given class loader on the first call for that id. The static getPatch reads
 * whichever instance was last passed to setCurrent, so lookups return null until one is set. The
 * IEfixInfo supplies the bit set of patched ids, the id-to-class map and the class count. A lookup
 * tries the bit set, then the single-class shortcut, the per-id cache, the per-class cache, and
 * finally a new instance, and load outcomes are reported on a background thread.
 */
package com.android.efix.load;

import android.os.SystemClock;
import android.text.TextUtils;

import com.melvetor.android.common.build.AppBuildConfig;
import com.android.efix.EfixLogger;
import com.android.efix.IEfixInfo;
import com.android.efix.PatchClassInfo;
import com.android.efix.PatchMethodInvoker;
import com.android.efix.PatchRunningInfo;
import com.valdanor.pinduoduo.bridge.BridgeConfig;

import java.util.BitSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApplyHelper {

    private final Map<Integer, PatchClassInfo> classInfos;
    /**
     * Set only when the patch holds exactly one class; after that, every id whose bit is set
     * returns this object without touching either map.
     */
    private volatile PatchMethodInvoker firstPatch;
    private final Map<Integer, PatchMethodInvoker> methodCache = new ConcurrentHashMap<>();
    /**
     * Keyed by dispatch class name, so several method ids that share one dispatch class share one
     * instance.
     */
    private final Map<String, PatchMethodInvoker> classCache = new ConcurrentHashMap<>();
    private final BitSet methodIdBits;
    private final ClassLoader classLoader;
    private static volatile ApplyHelper current;
    private final int patchClassCount;


    ApplyHelper(IEfixInfo efixInfo, ClassLoader classLoader) {
        // init() runs before any getter is read, so the three values below see its result.
        efixInfo.init();
        methodIdBits = efixInfo.getMethodIdBitSet();
        classInfos = efixInfo.getClassInfoMap();
        patchClassCount = efixInfo.getPatchClassCount();
        this.classLoader = classLoader;
    }

    static void setCurrent(ApplyHelper applyHelper) {
        current = applyHelper;
    }

    /**
     * Returns null instead of throwing when construction fails, after reporting the failure.
     */
    static ApplyHelper create(IEfixInfo efixInfo, ClassLoader classLoader) {
        ApplyHelper ret = null;
        try {
            ret = new ApplyHelper(efixInfo, classLoader);
        } catch (Throwable e) {
            EventReporter.reportNoSampleEvent("new_applyHelper_exception");
            EfixLogger.errorWithThrowable("EfixApplyHelper", "newInstance exception", e);
        }
        return ret;
    }

    public static PatchMethodInvoker getPatch(int methodId) {
        ApplyHelper applyHelper = current;
        if (applyHelper != null) {
            return applyHelper.resolvePatch(methodId);
        } else {
            return null;
        }
    }

    /**
     * Returns the new instance, or on any failure a message string naming the patch class;
     * resolvePatch tells the two apart with instanceof. Class.newInstance needs an accessible
     * no-argument constructor.
     */
    private Object instantiatePatch(String patchClassName, String dispatchClassName) {
        Object ret = null;
        try {
            Class<?> efixPatchClass = classLoader.loadClass(dispatchClassName);
            ret = efixPatchClass.newInstance();
            EfixLogger.info("EfixApplyHelper", "new efixTag suc.");
        } catch (Throwable e) {
            EfixLogger.errorWithThrowable("EfixApplyHelper", "apply exception", e);
            EventReporter.reportNoSampleEvent("set_efixTag_fail");
            ret = String.format("%s set efixTag fail: %s",patchClassName.trim(), e.getMessage());
        }

        return ret;
    }

    private PatchMethodInvoker resolvePatch(int methodId) {
        PatchMethodInvoker ret = null;
        // Ids whose bit is clear are rejected before any map lookup; a negative id makes
        // BitSet.get throw IndexOutOfBoundsException.
        if (!methodIdBits.get(methodId)) {
            return ret;
        }

        if (firstPatch != null) {
            return firstPatch;
        }

        ret = methodCache.get(methodId);
        if (ret != null) {
            return ret;
        }

        // Timing starts only after the cache checks, so the reported cost covers just class
        // loading and instantiation.
        long applyStart = SystemClock.elapsedRealtime();

        PatchClassInfo patchClassInfo = classInfos.get(methodId);
        if (patchClassInfo == null) {
            return ret;
        }

        String patchClassName = patchClassInfo.patchClassName;
        String dispatchClassName = patchClassInfo.dispatchClassName;
        EfixLogger.infoFormat("EfixApplyHelper", "verify ok, methodId: %s, %s, %s.", methodId, patchClassName, dispatchClassName);
        // With either name empty nothing is cached and null is returned, so the next call for this
        // id repeats the lookup.
        if (!TextUtils.isEmpty(patchClassName) && !TextUtils.isEmpty(dispatchClassName)) {
            ret = classCache.get(dispatchClassName);
            if (ret == null) {
                Object instantiateResult = instantiatePatch(patchClassName, dispatchClassName);
                if(instantiateResult instanceof PatchMethodInvoker) {
                    reportAsync("lazy_apply_suc", dispatchClassName, SystemClock.elapsedRealtime() - applyStart);
                    ret = (PatchMethodInvoker) instantiateResult;
                    classCache.put(dispatchClassName, ret);
                    methodCache.put(methodId, ret);
                    // Example: with one patch class, the first id resolved here fills firstPatch,
                    // and later calls for any patched id return it at the top of this method.
                    if (patchClassCount == 1 && firstPatch == null) {
                        EfixLogger.infoFormat("EfixApplyHelper", "update first cache，methodId: %s", methodId);
                        firstPatch = ret;
                    }
                } else {
                    reportAsync("lazy_apply_failed", dispatchClassName, SystemClock.elapsedRealtime() - applyStart);
                    // When neither condition holds, the failure is only reported and null is
                    // returned.
                    if(!AppBuildConfig.enabled || BridgeConfig.isConfigured()) {
                        throw new RuntimeException("detected efix apply failed, errMsg: " + instantiateResult);
                    }
                }
            } else {
                EfixLogger.infoFormat("EfixApplyHelper", "update second cache，methodId: %s", methodId);
                methodCache.put(methodId, ret);
            }
        }

        return ret;
    }


    /**
     * Posted to BackgroundHandler so building and sending the event stays off the calling thread.
     */
    private void reportAsync(String type, String dispatchClass, long costTime) {
        BackgroundHandler.post2(new Runnable() {
            @Override
            public void run() {
                reportEvent(type, dispatchClass, costTime);
            }
        });
    }

    private void reportEvent(String type, String dispatchClass, long costTime) {
        Map<String, String> reportTag = new HashMap<>();
        reportTag.put("dispatch_class", dispatchClass);
        reportTag.put("page_name", EfixUtils.getPatchChannel());
        Map<String, Long> reportScalar = new HashMap<>();
        reportScalar.put("cost_time", costTime);
        reportScalar.put("process_duration", EfixUtils.getElapsedSinceStart());
        // Uses the sampled path, tagged with the loaded patch version, when
        // PatchRunningInfo.IS_PDD_INIT is set, and the unsampled reporter otherwise.
        if (PatchRunningInfo.IS_PDD_INIT) {
            EfixUtils.reportSampled(type, PatchRunningInfo.LOAD_PATCH_VERSION, reportTag, reportScalar);
        } else {
            EventReporter.reportEventMaps(type, reportTag, reportScalar);
        }
    }

    /**
     * Returns the live bit set, not a copy; PatchConfig.replacePatch adopts it as its own.
     */
    BitSet getMethodIdBits() {
        return methodIdBits;
    }
}
