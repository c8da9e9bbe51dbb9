/*
 * Decorates another CompPatrolman. startPatrol runs the wrapped patrol, then, when the
 * patrol-report switch and the pull-push fetch switch allow it, posts a task 20 seconds later on
 * the BS pool. That task walks every meta info held by MetaInfoDataCenter and reports each one as
 * a detailed stat carrying its component id, default version and whether it hits V3.
 */
package com.valdanor.pinduoduo.arch.vita.module;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RequestCompInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.ABUtils;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.arch.vita.utils.VitaAB;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPoolFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class CompPatrolmanWrapper implements CompPatrolman {

    private static final String TAG = "Vita.CompPatrolmanWrapper";
    private CompPatrolman defaultCompPatrolman;

    public CompPatrolmanWrapper(CompPatrolman defaultCompPatrolman) {
        this.defaultCompPatrolman = defaultCompPatrolman;
    }

    @Override
    public void startPatrol() {
        // The wrapped patrol is started first; the report is scheduled only after that call
        // returns.
        defaultCompPatrolman.startPatrol();
        delayReportV3CompMetaInfo();
    }

    private void delayReportV3CompMetaInfo() {
        if (!VitaAB.patrolReportMetaInfo()) {
            return;
        }
        if (!ABUtils.enablePullPushVitaClientFetch() && !ABUtils.enablePullPushVitaClientFetch()) {
            return;
        }
        // 20 * 1000 = 20000 ms; the meta infos are read when the task runs, not when it is posted.
        ThreadPoolFactory.getPool(ThreadBiz.BS).postDelayed("CompPatrolmanWrapper#delayReportV3CompMetaInfo", new Runnable() {
            @Override
            public void run() {
                Logger.info(TAG, "reportV3CompMetaInfo");
                Iterator iterator = SafeCalls.iterator(MetaInfoDataCenter.getInstance().getAllMetaInfo());
                while (iterator.hasNext()) {
                    V3RequestCompInfo metaInfo = (V3RequestCompInfo) iterator.next();
                    report(metaInfo);
                }
            }
        }, 20 * 1000L);
    }

    private void report(V3RequestCompInfo metaInfo) {
        HashMap<String, String> tagsMap = new HashMap<>();
        SafeCalls.put((Map) tagsMap, "compId", (Object) metaInfo.getCompId());
        SafeCalls.put((Map) tagsMap, "compVersion", (Object) metaInfo.getDefaultVersion());
        // isV3Update holds the string "true" or "false" from V3CompUtils.isCompHitV3 for this id.
        SafeCalls.put((Map) tagsMap, "isV3Update", (Object) String.valueOf(V3CompUtils.isCompHitV3(metaInfo.getCompId())));
        // One stat event per meta info carrying only these three tags; the remaining maps are
        // passed as null.
        VitaContext.getReporter().onDetailedStats(90100L, tagsMap, null, null, null);
    }
}
