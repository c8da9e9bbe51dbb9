/*
 * Reports the first time each component id is hit during the process lifetime. Both entry points
 * share one CopyOnWriteArraySet of ids already reported, so an id is sent once, whichever path
 * sees it first. The list form runs on the BS pool and takes installed state and version from the
 * file manager's local component. The single-id form runs on the caller's thread, resolves the id
 * through CompIndexHelper first, and derives installed state from whether a hit source was given.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.IVitaFileManager;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ApmTool;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirstHitManagerImpl implements FirstHitManager {

    @NonNull
    private final IVitaFileManager vitaFileManager;
    private final Set<String> firstHitCompId = new CopyOnWriteArraySet<>();

    public FirstHitManagerImpl(@NonNull IVitaFileManager vitaFileManager) {
        this.vitaFileManager = vitaFileManager;
    }

    @Override
    public void compFirstHitProcess(@NonNull List<String> compIds) {
        if (!ABUtils.isCompFirstHitUpdate()) {
            return;
        }
        ThreadPoolManager.getInstance().execute(ThreadBiz.BS, "FirstHitManagerImpl#compFirstHitProcess", () -> {
            Iterator iterator = SafeCalls.iterator(compIds);
            while (iterator.hasNext()) {
                String compId = (String) iterator.next();
                // The add is atomic and returns false when the id was already recorded, so two
                // threads racing on one id report it only once.
                if (!firstHitCompId.add(compId)) {
                    continue;
                }
                // Milliseconds since the delegate's create time, measured at the moment each id is
                // reported.
                long fromStartUp = System.currentTimeMillis() - VitaContext.getDelegate().getCreateTime();
                // Components not found locally are reported as not installed, with version 0.0.0.
                String compVersion = "0.0.0";
                LocalComponentInfo localComp = vitaFileManager.getLocalComponent(compId);
                boolean installed = false;
                if (localComp != null) {
                    installed = true;
                    compVersion = localComp.version;
                }
                ApmTool.metricCompFirstHit(compId, installed, "", compVersion, fromStartUp, true);
            }
        });
    }

    @Override
    public void compFirstHitProcess(@NonNull String compId, @NonNull String hitSource, @NonNull String hitFrom) {
        // The lookup may return several real names; all of them go to the resource visit helper
        // before any filtering.
        List<String> compIds = CompIndexHelper.getInstance().findRealNameByCompId(compId, hitFrom);
        CompResourceVisitHelper.getInstance().updateUsedCompId(compIds, compId);
        // For the web component id with first-hit updates on, the passed id is kept; for any other
        // id the hit counts only when exactly one real name was found, and that name replaces
        // compId.
        if (TextUtils.equals(compId, "com.valdanor.pinduoduo.web") && ABUtils.isCompFirstHitUpdate()) {
            // web 组件直接按传入的 compId 统计
        } else {
            if (compIds == null || SafeCalls.size(compIds) != 1) {
                return;
            }
            compId = SafeCalls.get(compIds, 0);
        }
        // The id is claimed in the shared set before the version lookup, so a repeat hit returns
        // here without any lookup.
        if (!firstHitCompId.add(compId)) {
            return;
        }
        long fromStartUp = System.currentTimeMillis() - VitaContext.getDelegate().getCreateTime();
        String compVersion = vitaFileManager.getVersion(compId);
        // installed is true exactly when hitSource is non-empty; the last argument is false on
        // this path and true in the list form.
        ApmTool.metricCompFirstHit(compId, !TextUtils.isEmpty(hitSource), hitFrom, compVersion, fromStartUp, false);
    }
}
