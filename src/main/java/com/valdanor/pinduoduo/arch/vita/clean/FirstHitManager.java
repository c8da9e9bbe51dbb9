/*
 * Reports the first use of each component at most once per instance, through two paths that share
 * one set of already-reported ids. onComponentsReady hands a list to an IO task that reports every
 * id not yet seen, with the locally stored version or a placeholder. onHit resolves a hit id to
 * real component names and reports on the caller's thread. Both measure elapsed time from the
 * context's create time, and whichever path adds an id to the set first is the only one that
 * reports it.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.CompIndexHelper;
import com.valdanor.pinduoduo.arch.vita.ComponentManager2;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.inner.CompResourceVisitHelper;
import com.valdanor.pinduoduo.arch.vita.model.LocalComponentInfo;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.ComponentReporter;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class FirstHitManager implements HitHandler {

    private final ComponentManager2 infoProvider;
    /**
     * Ids already reported by either path. The set is concurrent because onHit runs on callers'
     * threads while processComponents runs on an IO task.
     */
    private final Set<String> processed = new CopyOnWriteArraySet<>();

    public FirstHitManager(ComponentManager2 infoProvider) {
        this.infoProvider = infoProvider;
    }

    private void processComponents(List<String> componentNames) {
        Iterator<String> r = NullSafeOps.safeListIterator(componentNames);
        while (r.hasNext()) {
            String compId = r.next();

            // The add is atomic and returns false when the id was already recorded, so two threads
            // racing on one id report it only once.
            if (!processed.add(compId)) {
                continue;
            }

            // Milliseconds since the context delegate's create time; e.g. created at 1,000 and
            // reached at 4,500 gives 3,500.
            long processTime = System.currentTimeMillis() - VitaContext.getDelegate().getCreateTime();
            // Defaults for a component with no local record: the placeholder version and fileExist
            // false. A found record supplies its version and sets fileExist to true.
            String version = "0.0.0";
            boolean fileExist = false;
            LocalComponentInfo info = infoProvider.getLocalComponent(compId);
            if (info != null) {
                version = info.version;
                fileExist = true;
            }
            // This path passes true as the last argument and onHit passes false; here the class
            // name is always empty.
            ComponentReporter.reportFirstHit(compId, fileExist, "", version, processTime, true);
        }

    }

    @Override
    public void onComponentsReady(List<String> componentNames) {
        // Ready-list reporting stays off unless the AB switch is on; when it is on, the work moves
        // off the caller's thread.
        if (!ABUtils.isCompFirstHitUpdate()) {
            return;
        }
        ThreadPool.getInstance().ioTask(ThreadBiz.BS, "FirstHitManagerImpl#compFirstHitProcess",
                () -> processComponents(componentNames));
    }


    @Override
    public void onHit(String compId, String pageId, String className) {
        List<String> components = CompIndexHelper.getInstance().findRealNameByCompId(compId, className);
        // Usage is recorded for every hit before any report gating, so even hits that are not
        // reported update the visit helper.
        CompResourceVisitHelper.getInstance().updateUsedCompId(components, compId);
        boolean needReport = true;
        // Only the literal web id with the AB switch on keeps its own id. In every other case the
        // hit is reported only when the lookup gives exactly one real name, which then replaces
        // compId. E.g. a hit resolving to [a] reports a, while one resolving to [a, b] or to null
        // reports nothing.
        if (!TextUtils.equals(compId, "com.valdanor.pinduoduo.web") || !ABUtils.isCompFirstHitUpdate()) {
            needReport = components != null && NullSafeOps.safeListSize(components) == 1;
            if (needReport) {
                compId = NullSafeOps.safeListGet(components, 0);
            }
        }
        if (!needReport) {
            return;
        }

        // This is the same set the ready-list path uses, so an id already reported there is
        // skipped here, and the reverse also holds.
        if (!processed.add(compId)) {
            return;
        }

        long processTime = System.currentTimeMillis() - VitaContext.getDelegate().getCreateTime();
        String version = infoProvider.getComponentVersion(compId);
        // Here the second argument is whether a page id was given, not whether a file exists. The
        // version comes from the manager rather than from the local record.
        ComponentReporter.reportFirstHit(compId, !TextUtils.isEmpty(pageId), className, version, processTime, false);
    }

}
