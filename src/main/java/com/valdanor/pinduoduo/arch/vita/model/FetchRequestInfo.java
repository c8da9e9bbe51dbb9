/*
 * Carries one fetch request: its components, priority, source and reporter, plus public timing and
 * flag fields that other code fills in as the fetch proceeds. At construction each component id is
 * tagged with whether it is still at its default version. isFirstUpdate answers from that
 * snapshot.
 */
package com.valdanor.pinduoduo.arch.vita.model;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.arch.vita.FetchReporter;
import com.valdanor.pinduoduo.arch.vita.utils.VitaUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FetchRequestInfo {

    private static final String TAG = "Vita.FetchRequestInfo";
    public FetchReporter listener;

    public String stage;

    public long startCheckTime = 0;
    public long checkUpdateEndTime = 0;

    public long configCheckTime = 0;
    public long bizCheckTime = 0;

    public long downloadEndTime = 0;

    public long downloadWaitTime = 0;

    public long downloadNetTime = 0;

    public boolean triggeredFetch = false;

    public boolean downloadIsJumpSuspend = false;

    public boolean downloadIsBgSuspend = false;

    public String reWritedHost = "";

    public boolean downgrade = false;

    public boolean highPriority;

    public long requestTime;

    public int priority;

    /**
     * Kept exactly as passed in and not copied, so getCompIds hands back the caller's own list.
     */
    private final List<String> compIds;

    public boolean forced;

    private final String requestSource;

    /**
     * Filled once by the constructor and not changed afterwards.
     */
    private final Map<String, Boolean> firstUpdateMap = new HashMap<>();

    public FetchRequestInfo(FetchReporter compInfo, Boolean forceUpdate, long createTime, int priority, List<String> compIds, boolean background, String requestSource) {
        this.listener = compInfo;
        this.highPriority = UnboxGuard.unboxBoolean(forceUpdate);
        this.requestTime = createTime;
        this.priority = priority;
        this.forced = background;
        this.compIds = compIds;
        this.requestSource = requestSource;
        setFirstUpdateMap(compIds);
    }

    private void setFirstUpdateMap(List<String> compIds) {
        // A null or empty list leaves the map empty, so isFirstUpdate is false for every id.
        if (compIds == null || compIds.isEmpty()) {
            Logger.w(TAG, "setFirstUpdateMap compIds: %s", compIds);
            return;
        }
        Iterator iterator = NullSafeOps.safeListIterator(compIds);
        while (iterator.hasNext()) {
            String compId = (String) iterator.next();
            if (TextUtils.isEmpty(compId)) {
                Logger.w(TAG, "setFirstUpdateMap compId is empty");
                continue;
            }
            // The value is computed now, and a later version change is not reflected. A duplicate
            // id simply overwrites its entry with a freshly computed value.
            NullSafeOps.safeMapPut(firstUpdateMap, compId, VitaUtils.isDefaultVersion(compId));
        }
    }

    public boolean isFirstUpdate(String compId) {
        Boolean flag = (Boolean) NullSafeOps.safeMapGet(firstUpdateMap, compId);
        // Ids that were never stored count as not a first update, including empty ones skipped
        // during construction.
        return flag != null && UnboxGuard.unboxBoolean(flag);
    }

    public List<String> getCompIds() {
        return compIds;
    }

    public String getRequestSource() {
        return requestSource;
    }
}
