/*
 * Turns read-lifecycle callbacks into stats events and verbose logs, each sent under the monitorId
 * given at construction. Every event carries the normalized comp id and a type tag naming the
 * callback; the others add the version, directory details taken from ReadableComponent when the
 * comp is one, a size in KiB, file counts or a lock cost. onReadLocalCompExist and
 * onReadValidatePass build and send their event on an IO task, while onReadBegin,
 * onReadValidateFail and onReadRelease do the work on the calling thread.
 */
package com.valdanor.pinduoduo.arch.vita.fs.component2;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ConcurrentMapBuilder;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.HashMap;
import java.util.Map;

public class ComponentReadMonitor implements ReadListener {
    /**
     * Stats id passed to onDetailedStats for every event from this instance, fixed at
     * construction.
     */
    private final long monitorId;

    public ComponentReadMonitor(long monitorId) {
        this.monitorId = monitorId;
    }

    @Override
    public void onReadBegin(String compId) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeMapPut(tags, "type", "onReadBegin");
        VitaContext.getReporter().onDetailedStats(monitorId, tags, null, null, null);
        Logger.v("Vita.ComponentReadMonitor", "onReadBegin, compId: %s", compId);
    }

    @Override
    public void onReadLocalCompExist(String compId, String compVersion, boolean doExtractBackup, long lockCost) {
        // The event is built on an IO task so the calling thread only pays for the post; the
        // parameters are captured by the anonymous Runnable.
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompReadMonitor#onReadLocalCompExist", new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> tags = new HashMap<>();
                NullSafeOps.safeMapPut(tags, "compId", CompIdUtils.getCompId(compId));
                NullSafeOps.safeMapPut(tags, "type", "onReadLocalCompExist");
                NullSafeOps.safeMapPut(tags, "compVersion", compVersion);
                NullSafeOps.safeMapPut(tags, "doExtractBackup", String.valueOf(doExtractBackup));
                // isV3Update is derived from the raw compId via V3CompUtils, not from the
                // normalized id used in the tag above.
                NullSafeOps.safeMapPut(tags, "isV3Update", String.valueOf(V3CompUtils.isV3Comp(compId)));
                HashMap<String, Long> map = new HashMap<>();
                // lockCost goes through the fifth, Long-valued argument of onDetailedStats,
                // whereas the size and count events use the Float-valued fourth.
                NullSafeOps.safeMapPut(map, "lockReadCost", lockCost);
                VitaContext.getReporter().onDetailedStats(monitorId, tags, null, null, map);
                Logger.v("Vita.ComponentReadMonitor", "onReadLocalCompExist, compId: %s, lockCost: %s", compId, lockCost);
            }
        });
    }

    @Override
    public void onReadValidatePass(String compId, SizedVitaComp comp) {
        // The version is read here on the calling thread before the task is queued; dirName, the
        // ReadableComponent fields and the size are read later on the IO thread from the same comp
        // object.
        String compVersion = comp.getVersion2();
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "CompReadMonitor#onReadValidatePass", new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> tags = new HashMap<>();
                NullSafeOps.safeMapPut(tags, "compId", CompIdUtils.getCompId(compId));
                NullSafeOps.safeMapPut(tags, "type", "onReadValidatePass");
                NullSafeOps.safeMapPut(tags, "compVersion", compVersion);
                NullSafeOps.safeMapPut(tags, "dirName", comp.getDirName());
                // Only ReadableComponent exposes the group, the independent-store flag
                // (isDirNamedByCompId) and the new-dir flag, so other SizedVitaComp types report
                // without these tags.
                if (comp instanceof ReadableComponent) {
                    NullSafeOps.safeMapPut(tags, "mcmGroup", ((ReadableComponent) comp).getMcmGroupEnName());
                    NullSafeOps.safeMapPut(tags, "independentStore", String.valueOf(((ReadableComponent) comp).isDirNamedByCompId()));
                    NullSafeOps.safeMapPut(tags, "useNewDir", String.valueOf(((ReadableComponent) comp).isUseNewDir()));
                }
                HashMap<String, Float> props = new HashMap<>();
                // Size is bytes divided by 1024 as a float, e.g. 2560 bytes gives 2.5.
                NullSafeOps.safeMapPut(props, "compSize", comp.getSizeBytes() / 1024.0f);
                VitaContext.getReporter().onDetailedStats(monitorId, tags, null, props, null);
                Logger.v("Vita.ComponentReadMonitor", "onReadValidatePass, compId: %s, compSize: %s", compId, comp.getSizeBytes() / 1024.0f);
            }
        });
    }

    @Override
    public void onReadValidateFail(String compId, SizedVitaComp comp, String errMsg) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeMapPut(tags, "type", "onReadValidateFail");
        NullSafeOps.safeMapPut(tags, "compVersion", comp.getVersion2());
        NullSafeOps.safeMapPut(tags, "dirName", comp.getDirName());
        if (comp instanceof ReadableComponent) {
            NullSafeOps.safeMapPut(tags, "mcmGroup", ((ReadableComponent) comp).getMcmGroupEnName());
            NullSafeOps.safeMapPut(tags, "independentStore", String.valueOf(((ReadableComponent) comp).isDirNamedByCompId()));
            NullSafeOps.safeMapPut(tags, "useNewDir", String.valueOf(((ReadableComponent) comp).isUseNewDir()));
        }
        // errMsg goes into a separate string props map built by ConcurrentMapBuilder rather than
        // into the tags.
        Map<String, String> props = ConcurrentMapBuilder.of("errMsg", errMsg).getMap();
        VitaContext.getReporter().onDetailedStats(monitorId, tags, props, null, null);
        // The log line carries the size, not errMsg; the message reaches only the stats event.
        Logger.v("Vita.ComponentReadMonitor", "onReadValidateFail, compId: %s, compSize: %s", compId, comp.getSizeBytes() / 1024.0f);
    }

    @Override
    public void onReadRelease(String compId, SizedVitaComp comp) {
        HashMap<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "compId", CompIdUtils.getCompId(compId));
        NullSafeOps.safeMapPut(tags, "type", "onReadRelease");
        NullSafeOps.safeMapPut(tags, "compVersion", comp.getVersion2());
        HashMap<String, Float> props = new HashMap<>();
        NullSafeOps.safeMapPut(props, "compFileCount", (float) NullSafeOps.safeListSize(comp.listFiles2()));
        // Stays 0 for comps that are not ReadableComponent, and the log line then prints 0.
        int readFiles = 0;
        if (comp instanceof ReadableComponent) {
            readFiles = NullSafeOps.safeListSize(((ReadableComponent) comp).getAccessedFiles());
            NullSafeOps.safeMapPut(props, "readFileCount", (float) readFiles);
            // When listFiles2 is empty there is no rate to report, so it is left out.
            int fileCount = NullSafeOps.safeListSize(comp.listFiles2());
            if (fileCount > 0) {
                // Fraction of listed files actually accessed, e.g. 3 accessed of 12 listed gives
                // 0.25; the float cast comes before the division so the result is not truncated to
                // 0.
                NullSafeOps.safeMapPut(props, "readFileRate", (float) readFiles / fileCount);
            }
            // lifeTime is the current SystemClock.uptimeMillis() minus getCreateTime(), sent as a
            // float.
            NullSafeOps.safeMapPut(props, "lifeTime", (float) (SystemClock.uptimeMillis() - ((ReadableComponent) comp).getCreateTime()));
        }
        VitaContext.getReporter().onDetailedStats(monitorId, tags, null, props, null);
        Logger.v("Vita.ComponentReadMonitor", "onReadRelease, compId: %s, readFiles: %s", compId, readFiles);
    }
}
