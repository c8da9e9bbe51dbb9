/*
 * Decorates another patrol: the wrapped pass runs first, then a delayed report of V3 request
 * component metadata is posted on the shared BS handler. The meta-info switch is checked when
 * runPatrol is called. The pull-push switches are checked only when the 20-second delay ends, so a
 * change to them in between still takes effect.
 */
package com.valdanor.pinduoduo.arch.vita.clean;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.MetaInfoDataCenter;
import com.valdanor.pinduoduo.arch.vita.client.pushpull.V3RequestCompInfo;
import com.valdanor.pinduoduo.arch.vita.context.VitaContext;
import com.valdanor.pinduoduo.arch.vita.utils.AbSwitchUtil;
import com.valdanor.pinduoduo.arch.vita.utils.V3CompUtils;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PatrolWrapper implements CompPatrol {

    private final CompPatrol patrol;

    public PatrolWrapper(CompPatrol patrol) {
        this.patrol = patrol;
    }

    @Override
    public void runPatrol() {
        // Runs synchronously before the report is scheduled; an exception thrown from it skips the
        // scheduling.
        patrol.runPatrol();
        delayReportV3();
    }

    private void delayReportV3() {
        if (!AbSwitchUtil.isPatrolReportMetaInfoEnabled()) {
            return;
        }
        HandlerBuilder.shareHandler(ThreadBiz.BS).
                postDelayed("CompPatrolmanWrapper#delayReportV3CompMetaInfo", new Runnable() {
                    @Override
                    public void run() {
                        // At least one of pull-push fetch or query must be enabled; with both off,
                        // nothing is reported.
                        if (!AbSwitchUtil.isPullPushFetchEnabled() && !AbSwitchUtil.isPullPushQueryEnabled()) {
                            return;
                        }
                        Logger.i("Vita.CompPatrolmanWrapper", "reportV3CompMetaInfo");
                        // Sends one stats event per component the data center holds when the delay
                        // ends, not when the patrol ran.
                        Iterator<V3RequestCompInfo> iterator = NullSafeOps.safeListIterator(
                                MetaInfoDataCenter.getInstance().getV3RequestComponents());
                        while (iterator.hasNext()) {
                            reportCompInfo(iterator.next());
                        }
                    }
                }, 20000L);
    }

    /**
     * Tags carry the id, the default version and the V3 check result as the string true or false.
     * They are sent under a fixed stats id with no other maps.
     */
    private void reportCompInfo(V3RequestCompInfo compInfo) {
        Map<String, String> tags = new HashMap<>();
        NullSafeOps.safeMapPut(tags, "compId", compInfo.getCompId());
        NullSafeOps.safeMapPut(tags, "compVersion", compInfo.getDefaultVersion());
        NullSafeOps.safeMapPut(tags, "isV3Update", String.valueOf(V3CompUtils.isV3Comp(compInfo.getCompId())));
        VitaContext.getReporter().onDetailedStats(91149L, tags, null, null, null);
    }
}
