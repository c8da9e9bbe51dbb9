/*
 * Turns each component read stage into a detailed stats event under a caller-chosen group id, plus
 * a debug log. Every event tags the normalized component id and a type naming the stage. Stages
 * that receive a component also add its version. The validation stages add directory tags, and
 * pass and release add numeric extras for size, file usage and lifetime.
 */
package com.valdanor.pinduoduo.arch.vita.fs.comp;

import android.os.SystemClock;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.CompIdUtils;

import java.util.HashMap;
import java.util.Map;

public class CompReadMonitor implements CompReadListener {

    private final static String TAG = "Vita.ComponentReadMonitor";

    /**
     * Every event from this instance is reported under this group.
     */
    private final long groupId;

    public CompReadMonitor(long groupId) {
        this.groupId = groupId;
    }

    @Override
    public void onReadBegin(String compId) {
        Map<String, String> tagsMap = new HashMap<>();
        SafeCalls.put(tagsMap, "compId", CompIdUtils.getCompId(compId));
        SafeCalls.put(tagsMap, "type", "onReadBegin");
        VitaContext.getReporter().onDetailedStats(groupId, tagsMap, null, null, null);
        Logger.debug(TAG, "onReadBegin, compId: %s", compId);
    }

    @Override
    public void onReadLocalCompExist(String compId, String version, boolean isExtractBackup, long lockWaitMills) {
        Map<String, String> tagsMap = new HashMap<>();
        SafeCalls.put(tagsMap, "compId", CompIdUtils.getCompId(compId));
        SafeCalls.put(tagsMap, "type", "onReadLocalCompExist");
        SafeCalls.put(tagsMap, "compVersion", version);
        // Booleans are stored as "true"/"false" strings because the tags map only holds strings.
        SafeCalls.put(tagsMap, "doExtractBackup", String.valueOf(isExtractBackup));
        // The V3 flag is worked out from the component id alone, not from the version passed in.
        SafeCalls.put(tagsMap, "isV3Update", String.valueOf(V3CompUtils.isV3Comp(compId)));
        Map<String, Long> extraLong = new HashMap<>();
        // The lock wait goes into the Long extras so it stays numeric instead of becoming a tag.
        SafeCalls.put(extraLong, "lockReadCost", lockWaitMills);
        VitaContext.getReporter().onDetailedStats(groupId, tagsMap, null, null, extraLong);
        Logger.debug(TAG, "onReadLocalCompExist, compId: %s, lockCost: %s", compId, lockWaitMills);
    }


    @Override
    public void onReadValidatePass(String compId, ReadableVitaComp readableVitaComp) {
        Map<String, String> tagsMap = new HashMap<>();
        SafeCalls.put(tagsMap, "compId", CompIdUtils.getCompId(compId));
        SafeCalls.put(tagsMap, "type", "onReadValidatePass");
        SafeCalls.put(tagsMap, "compVersion", readableVitaComp.getVersion());
        SafeCalls.put(tagsMap, "dirName", readableVitaComp.getDirName());
        SafeCalls.put(tagsMap, "mcmGroup", readableVitaComp.getMcmGroup());
        SafeCalls.put(tagsMap, "independentStore", String.valueOf(readableVitaComp.isIndependentStore()));
        Map<String, Float> extraFloat = new HashMap<>();
        // The size is cast to float before dividing, so the fraction survives, e.g. 1536 becomes
        // 1.5 rather than 1.
        SafeCalls.put(extraFloat, "compSize", (float) readableVitaComp.getCompSize() / 1024);
        VitaContext.getReporter().onDetailedStats(groupId, tagsMap, null, extraFloat, null);
        Logger.debug(TAG, "onReadValidatePass, compId: %s, compSize: %s", compId, (float) readableVitaComp.getCompSize() / 1024);
    }


    @Override
    public void onReadValidateFail(String compId, ReadableVitaComp readableVitaComp) {
        Map<String, String> tagsMap = new HashMap<>();
        SafeCalls.put(tagsMap, "compId", CompIdUtils.getCompId(compId));
        SafeCalls.put(tagsMap, "type", "onReadValidateFail");
        SafeCalls.put(tagsMap, "compVersion", readableVitaComp.getVersion());
        SafeCalls.put(tagsMap, "dirName", readableVitaComp.getDirName());
        SafeCalls.put(tagsMap, "mcmGroup", readableVitaComp.getMcmGroup());
        SafeCalls.put(tagsMap, "independentStore", String.valueOf(readableVitaComp.isIndependentStore()));
        // The fail event carries tags only; the size appears just in the debug log below.
        VitaContext.getReporter().onDetailedStats(groupId, tagsMap, null, null, null);
        Logger.debug(TAG, "onReadValidateFail, compId: %s, compSize: %s", compId, (float) readableVitaComp.getCompSize() / 1024);
    }

    @Override
    public void onReadRelease(String comId, ReadableVitaComp readableVitaComp) {
        Map<String, String> tagsMap = new HashMap<>();
        SafeCalls.put(tagsMap, "compId", CompIdUtils.getCompId(comId));
        SafeCalls.put(tagsMap, "type", "onReadRelease");
        SafeCalls.put(tagsMap, "compVersion", readableVitaComp.getVersion());

        Map<String, Float> extraFloat = new HashMap<>();
        // Both counts are cast to float because the extras map only holds Float values.
        SafeCalls.put(extraFloat, "compFileCount", (float) SafeCalls.size(readableVitaComp.listFiles()));
        SafeCalls.put(extraFloat, "readFileCount", (float) SafeCalls.size(readableVitaComp.getReadFiles()));
        // Both sizes are converted to float before dividing, e.g. 3 read of 12 gives 0.25; with no
        // files there is no rate to report, so it is left out.
        int fileCount = SafeCalls.size(readableVitaComp.listFiles());
        if (fileCount > 0) {
            SafeCalls.put(extraFloat, "readFileRate", (float) SafeCalls.size(readableVitaComp.getReadFiles()) / fileCount);
        }
        // Uptime minus the birth time gives elapsed milliseconds only if the birth time came from
        // the same uptime clock. For example, birth at 10000 and release at 12500 give 2500.
        SafeCalls.put(extraFloat, "lifeTime", (float) (SystemClock.uptimeMillis() - readableVitaComp.getTimeOfBirth()));

        VitaContext.getReporter().onDetailedStats(groupId, tagsMap, null, extraFloat, null);
        Logger.debug(TAG, "onReadRelease, compId: %s, readFiles: %s", comId, SafeCalls.size(readableVitaComp.getReadFiles()));
    }
}
