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

/**
 * Per-request fetch state; the counters and timestamps start at zero and are filled in by callers.
 */
public class FetchRequestInfo {

    private static final String TAG = "Vita.FetchRequestInfo";
    public FetchReporter compInfo;

    public String requestTag;

    public long startTime = 0;
    public long fetchCount = 0;

    public long cacheHits = 0;
    public long hitCount = 0;

    public long missCount = 0;

    public long lastUpdateTime = 0;

    public long expireTime = 0;

    public boolean needCheck = false;

    public boolean isLocal = false;

    public boolean isForce = false;

    public String source = "";

    public boolean fromCache = false;

    public boolean forceUpdate;

    public long createTime;

    public int priority;

    private final List<String> compIds;

    public boolean background;

    private final String requestSource;

    private final Map<String, Boolean> firstUpdateMap = new HashMap<>();

    /**
     * A null forceUpdate is unboxed through the guard rather than with a plain unbox.
     */
    public FetchRequestInfo(FetchReporter compInfo, Boolean forceUpdate, long createTime, int priority, List<String> compIds, boolean background, String requestSource) {
        this.compInfo = compInfo;
        // The boxed flag goes through the guard, which avoids the NullPointerException that plain
        // unboxing of null would throw.
        this.forceUpdate = UnboxGuard.unboxBoolean(forceUpdate);
        this.createTime = createTime;
        this.priority = priority;
        this.background = background;
        this.compIds = compIds;
        this.requestSource = requestSource;
        setFirstUpdateMap(compIds);
    }

    /**
     * Records, at creation time, whether each component is still at its default version; later
     * changes to the component do not alter the stored flag.
     */
    private void setFirstUpdateMap(List<String> compIds) {
        if (compIds == null || compIds.isEmpty()) {
            Logger.w(TAG, "setFirstUpdateMap compIds: %s", compIds);
            return;
        }
        Iterator iterator = NullSafeOps.safeListIterator(compIds);
        while (iterator.hasNext()) {
            String compId = (String) iterator.next();
            // Empty ids are skipped and duplicate ids just overwrite the same entry, so an empty
            // or null list leaves the map empty.
            if (TextUtils.isEmpty(compId)) {
                Logger.w(TAG, "setFirstUpdateMap compId is empty");
                continue;
            }
            NullSafeOps.safeMapPut(firstUpdateMap, compId, VitaUtils.isDefaultVersion(compId));
        }
    }

    /**
     * Ids never registered, including empty ones, report false.
     */
    public boolean isFirstUpdate(String compId) {
        Boolean flag = (Boolean) NullSafeOps.safeMapGet(firstUpdateMap, compId);
        return flag != null && UnboxGuard.unboxBoolean(flag);
    }

    public List<String> getCompIds() {
        return compIds;
    }

    public String getRequestSource() {
        return requestSource;
    }
}
