/*
 * Buffers event reports for one upload domain and report type and sends them in size-limited
 * batches on a timer. New logs go into a memory queue and are persisted on the DB handler;
 * trimMemCache moves overflow into a second queue of storage-backed logs and asks the DB handler
 * for more rows when that queue runs low. A single pending flushTask on the event handler collects
 * from both queues, drops entries the domain filter rejects, sends the rest, and on the result
 * either deletes the sent ids or counts the failure, which lengthens the next delay. DB work posts
 * its results back to the event handler, where the queues are changed.
 */
package com.valdanor.pinduoduo.event.domain;

import android.os.SystemClock;
import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.event.config.ConfigManager;
import com.valdanor.pinduoduo.event.config.EventDomainConfig;
import com.valdanor.pinduoduo.event.delegate.EventDelegateFacade;
import com.valdanor.pinduoduo.event.entity.EventReport;
import com.valdanor.pinduoduo.event.entity.EventReportItem;
import com.valdanor.pinduoduo.event.entity.EventReportQueue;
import com.valdanor.pinduoduo.event.filter.Filter;
import com.valdanor.pinduoduo.event.gate.Gate;
import com.valdanor.pinduoduo.event.log.EventLogger;
import com.valdanor.pinduoduo.event.network.EventRequest;
import com.valdanor.pinduoduo.event.network.EventResponse;
import com.valdanor.pinduoduo.event.network.EventSender;
import com.valdanor.pinduoduo.event.network.EventNetwork.Callback;
import com.valdanor.pinduoduo.event.storage.EventStorage;
import com.valdanor.pinduoduo.event.thread.EventHandlers;
import com.valdanor.pinduoduo.event.util.MapUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class EventDomain {
    private final String TAG = "Event.Domain";
    private final String domain;
    private final int type;
    private final String logPrefix;
    /**
     * Memory queue for logs added through addLog; trimMemCache moves its first entries to dbQueue
     * when it grows past its share.
     */
    private final EventReportQueue memQueue = new EventReportQueue();
    /**
     * Holds entries moved out of memQueue and rows loaded from storage; its share of the cache
     * limit is the smaller one.
     */
    private final EventReportQueue dbQueue = new EventReportQueue();
    /**
     * Ids removed while a DB load is pending, so onLoaded can skip rows the query returned before
     * their deletion ran.
     */
    private final Set<String> sentIds = new HashSet<>();
    /**
     * Non-null while a flush is scheduled or its request is in flight; scheduleFlush uses it so
     * only one timer exists.
     */
    private Runnable flushTask;
    /**
     * Counts failures with no response or a code below 300; httpErrorCount counts codes of 300 and
     * up. Both reset on success and lengthen the next delay.
     */
    private int failCount;
    private int httpErrorCount;
    private boolean requesting;
    /**
     * Elapsed-realtime of the last send, used to shorten the next delay by the time already spent.
     */
    private long requestStartTime;
    /**
     * Long.MAX_VALUE means no flush is scheduled; tryReschedule compares new deadlines against it.
     */
    private long nextFlushTime = Long.MAX_VALUE;
    /**
     * loading is true between posting a DB load and handling its result; dbExhausted stops further
     * loads and also marks that the deprecation cleanup was already posted.
     */
    private boolean loading, dbExhausted;
    private int importance = 1;
    private boolean hasCustomControl = false;

    public EventDomain(String domain, int type) {
        this.logPrefix = "[" + domain + ":" + type + "] ";
        this.domain = domain;
        this.type = type;
        // With both queues empty, this asks storage for rows as soon as two thirds of the storage
        // share is above zero, e.g. 66 for a limit of 300.
        trimMemCache();
    }

    public void addLog(EventReport log) {
        if (log == null) return;
        EventDomainConfig config = ConfigManager.getInstance().getDomainConfig(domain);
        // Refreshed on every add, since the config's control can be set after this domain was
        // created.
        hasCustomControl = config.getCustomFlushIntervalControl() != null;
        if (config.isDeprecated()) {
            // Posts the storage cleanup only once; setting dbExhausted also blocks later loads for
            // this domain.
            if (!dbExhausted) {
                dbExhausted = true;
                EventHandlers.getEventDbHandler().post("Event.deprecate",
                    this::clearDomain);
            }
            return;
        }

        // Queued in memory before the save is posted, so a flush can send the log before it
        // reaches storage.
        memQueue.addLast(log);
        EventStorage.update(log);
        EventHandlers.getEventDbHandler().post("Event.save", () -> saveLog(log));

        // Only a log more important than the current schedule can bring the timer forward; if
        // tryReschedule keeps the existing timer, scheduleFlush below does nothing because
        // flushTask is still set.
        if (hasCustomControl && log.getImportance() > importance) {
            importance = log.getImportance();
            if (tryReschedule()) {
                EventLogger.info(TAG, logPrefix + "reset timer (higher importance)");
                return;
            }
        }
        scheduleFlush();
    }

    private void saveLog(EventReport log) {
        EventLogger.info(TAG, logPrefix + "save logId=" + log.getLogId());
        EventStorage.save(log);
        EventStorage.deleteById(log);
    }

    private void clearDomain() {
        EventStorage.deleteByTag(domain);
    }

    /**
     * Memory entries go first, and the running size carries into dbQueue so both share one
     * flushBulkSize budget.
     */
    private List<EventReportItem> collectLogs() {
        EventDomainConfig config = ConfigManager.getInstance().getDomainConfig(domain);
        int maxSize = config.getFlushBulkSize();
        List<EventReportItem> list = new ArrayList<>();
        int size = 0;
        size = collectFromQueue(memQueue, list, size, maxSize);
        collectFromQueue(dbQueue, list, size, maxSize);

        return list;
    }

    /**
     * The first item is always taken, even if it alone exceeds maxSize. With a 20480 budget and
     * lengths 10000, 10000 and 500: size goes to 10001, then 20002, and 20002 plus 500 exceeds the
     * budget, so the loop stops.
     */
    private int collectFromQueue(EventReportQueue queue, List<EventReportItem> out, int size, int maxSize) {
        for (EventReportItem item : queue) {
            String eventStr = item.getEventString();
            int itemSize = TextUtils.isEmpty(eventStr) ? 0 : NullSafeOps.safeStringLength(eventStr);
            if (size > 0 && size + itemSize > maxSize) {
                break;
            }
            out.add(item);
            size += itemSize + 1;
        }
        return size;
    }

    /**
     * Returns -2 for an empty memory queue under custom control; dbQueue entries are not
     * considered.
     */
    private int maxImportance() {
        if (hasCustomControl) {
            int i = -2;
            for (EventReportItem report : memQueue) {
                i = Math.max(i, report.getImportance());
            }
            return i;
        } else {
            return 1;
        }
    }

    private int computeFlushInterval() {
        EventDomainConfig config = ConfigManager.getInstance().getDomainConfig(domain);
        EventDomainConfig.FlushIntervalControl intervalControl = config.getCustomFlushIntervalControl();
        boolean aggressive = false;
        int specialInterval = -1;
        int specialMax = -1;
        if (intervalControl != null) {
            specialInterval = intervalControl.getInterval(type, importance);
            specialMax = intervalControl.getMaxInterval(type, importance);
            aggressive = intervalControl.isAggressive();
        }
        // A custom interval of zero or more wins; otherwise the per-type config value, 1000 ms by
        // default, is used.
        int ret = specialInterval >= 0 ? specialInterval : config.getFlushInterval(type);
        // After any failure the delay is at least one second, so a zero interval cannot retry in a
        // tight loop.
        if (ret < 1000 && (httpErrorCount + failCount) > 0) {
            ret = 1000;
        }
        // The cap is never below the base, so a base above maxFlushInterval is kept whole before
        // multipliers.
        int max = Math.max(config.getMaxFlushInterval(), ret);
        // failCount of 11 to 19 doubles the delay, 20 or more multiplies it by 5, and 10 or fewer
        // leave it unchanged.
        if (failCount > 10 && failCount < 20) {
            ret *= 2;
        } else if (failCount >= 20) {
            ret *= 5;
        }

        if (httpErrorCount > 0) {
            // use 2^x algorithm
            ret *= (int) Math.pow(2, Math.min(httpErrorCount, 10));
            // A product that wraps to zero or below falls back to the cap.
            if (ret <= 0) ret = max;
        }

        // Extra back-off for debug builds: normal mode triples above 10 total failures and doubles
        // above 5; aggressive mode multiplies by 2^total for 4 to 7, by 128 for 8 to 10, and by
        // 256 above 10.
        if (Gate.isDebug()) {
            int total = failCount + httpErrorCount;
            if (!aggressive) {
                if (total > 10)
                    ret *= 3;
                else if (total > 5)
                    ret *= 2;
            } else {
                if (total > 10)
                    ret *= (int) Math.pow(2, 8);
                else if (total > 7)
                    ret *= (int) Math.pow(2, 7);
                else if (total > 3)
                    ret *= (int) Math.pow(2, total);
                max = Math.max(max, specialMax);
                if (ret <= 0) {
                    ret = max;
                }
            }
        }

        // Random jitter between 0.5 and 1.5 times, e.g. 8000 becomes 4000 to just under 12000,
        // before the cap applies.
        ret = (int) (ret * (0.5 + Math.random()));
        ret = Math.min(ret, max);
        // If the last send started less than a minute ago, that time is subtracted, e.g. 30000
        // with a send 20 s ago gives 10000, and the result is never negative.
        if (requestStartTime != 0) {
            long diff = requestStartTime - SystemClock.elapsedRealtime();
            if (diff < 0 && diff > -60 * 1000) {
                ret = Math.max((int) (ret + diff), 0);
            }
        }
        return ret;
    }

    private void flush() {
        List<EventReportItem> list = collectLogs();
        int total = NullSafeOps.safeListSize(list);
        Filter.FilterConf filterConf = EventDelegateFacade.getDomainFilterConf(domain);
        // Rejected items are removed from the list in place and their ids deleted as if sent; if
        // nothing remains, the timer is rearmed.
        if (filterConf != null) {
            List<String> filterLogs = filterLogs(list, filterConf);
            if (filterLogs != null && !filterLogs.isEmpty()) {
                EventLogger.info(TAG, "total " + total +
                    ", tracking " + NullSafeOps.safeListSize(list) + ", filtered " + NullSafeOps.safeListSize(filterLogs) + " logs " + filterLogs);
                removeSent(filterLogs);
                if (list.isEmpty()) {
                    resetTimer();
                    return;
                }
            }
        }

        String content = MapUtil.joinKeys(list);
        if (TextUtils.isEmpty(content)) {
            resetTimer();
            return;
        }

        List<String> logList = MapUtil.toStringList(list);
        EventLogger.info(TAG, logPrefix + "sendRequest logs=" + MapUtil.formatList(logList));
        // requesting keeps tryReschedule from cancelling this flushTask, which stays set until
        // onFlushResult so no second flush is scheduled meanwhile.
        requesting = true;
        requestStartTime = SystemClock.elapsedRealtime();
        // logList is captured now, so only these ids are removed on success; logs added during the
        // request stay queued.
        sendRequest(content, response -> onFlushResult(logList, response));
    }

    /**
     * The iterator removes items, so the list must be mutable; null means nothing was checked,
     * either because the list is empty or there is no filter config.
     */
    private List<String> filterLogs(List<EventReportItem> list, Filter.FilterConf filterConf) {
        if (list.isEmpty())
            return null;
        if (filterConf == null)
            return null;

        Filter filter = new Filter(filterConf);
        List<String> toDelete = new ArrayList<>();
        Iterator<EventReportItem> it = NullSafeOps.safeListIterator(list);
        while (it.hasNext()) {
            EventReportItem eventReport = it.next();
            String appVersion = extractAppVersion(eventReport);
            if (!filter.isAllowed(appVersion, eventReport.getTime())) {
                it.remove();
                toDelete.add(eventReport.getLogId());
            }
        }

        return toDelete;
    }

    /**
     * For an event string "a=1&app_version=6.2&b=2" this returns "6.2"; with no '&' after the key
     * it returns the rest of the string, and without the key it returns null.
     */
    private String extractAppVersion(EventReportItem report) {
        final String prefix = "app_version=";
        String eventString = report.getEventString();
        if (TextUtils.isEmpty(eventString)) {
            return null;
        }
        int pos = eventString.indexOf(prefix);
        if (pos == -1) {
            return null;
        }

        pos += NullSafeOps.safeStringLength(prefix);
        int stopAt = eventString.indexOf('&', pos);
        if (stopAt == -1) {
            return SafeOperations.safeSubstring(eventString, pos);
        } else {
            return SafeOperations.safeSubstringRange(eventString, pos, stopAt);
        }
    }

    private void onFlushResult(List<String> sent, EventResponse response) {
        // A null response counts as failure; a non-null response that is not successful counts as
        // an HTTP error only when its code is 300 or more.
        boolean success = response != null && response.isSuccessful();

        EventLogger.info(TAG, logPrefix + (success ? "success" : "failed") + ", response=" + response + ", logs=" + MapUtil.formatList(sent));

        requesting = false;
        if (success) {
            httpErrorCount = failCount = 0;
            removeSent(sent);
        } else {
            if (response != null && response.getCode() >= 300) {
                ++httpErrorCount;
            } else {
                ++failCount;
            }
            // Nothing was removed on failure, so the queues are re-balanced within their limits
            // before the next attempt.
            trimMemCache();
        }
        resetTimer();
    }

    private boolean tryReschedule() {
        // Only a pending timer with no request in flight can be moved; the caller has already
        // raised importance, which the new interval uses.
        if (!requesting && flushTask != null) {
            // reset timer when new high significance event come
            int duration = computeFlushInterval();
            long now = SystemClock.elapsedRealtime();
            long scheduleTime = nextFlushTime;
            // The existing timer is kept if it fires within the new delay: with now 0, a deadline
            // of 5000 and a new delay of 8000, it stays; with a delay of 2000 it is replaced.
            if (now + duration >= scheduleTime && now < scheduleTime) {
                return false;
            }
            // The old task is removed before resetTimer so two flushes cannot be pending at once.
            EventHandlers.getEventHandler().removeCallbacks(flushTask);
            resetTimer();
            return true;
        }
        return false;
    }

    private void scheduleFlush() {
        if (memQueue.size() + dbQueue.size() == 0) return;
        if (flushTask != null) return;

        flushTask = this::flush;
        // Importance is recomputed first because computeFlushInterval passes it to the custom
        // control.
        importance = maxImportance();
        int interval = computeFlushInterval();
        EventLogger.infof(TAG, logPrefix + "report next after %d", interval);
        // Stored so tryReschedule can decide whether a more important log should fire sooner.
        nextFlushTime = SystemClock.elapsedRealtime() + interval;

        EventHandlers.getEventHandler().postDelayed("Event.interval", flushTask, interval);
    }

    /**
     * Callers use this only after the posted task has run or been removed, so clearing flushTask
     * leaves no stray timer.
     */
    private void resetTimer() {
        flushTask = null;
        importance = 1;
        nextFlushTime = Long.MAX_VALUE;

        scheduleFlush();
    }

    private void removeSent(List<String> sent) {
        if (sent == null || NullSafeOps.safeListSize(sent) == 0) return;
        memQueue.removeAll(sent);
        dbQueue.removeAll(sent);
        // Storage deletion runs on the DB handler; recording the ids while loading stops a pending
        // load from bringing them back.
        EventHandlers.getEventDbHandler().post("Event.delete", () -> deleteLogs(sent));
        if (loading) {
            sentIds.addAll(sent);
        }
        trimMemCache();
    }

    private void trimMemCache() {
        EventDomainConfig config = ConfigManager.getInstance().getDomainConfig(domain);
        if (config.isDeprecated()) {
            memQueue.clear();
            dbQueue.clear();
            return;
        }

        // With a limit of 300, memLimit is 200 and diskLimit 100; if memQueue holds 250, its first
        // 50 move to the end of dbQueue.
        int memLimit = config.getMemCacheLimit() * 2 / 3;
        int diskLimit = config.getMemCacheLimit() - memLimit;

        if (memQueue.size() > memLimit) {
            int offset = memQueue.size() - memLimit;

            int count = offset;
            for (EventReportItem report : memQueue) {
                dbQueue.addLast(report);
                if (--count == 0) {
                    break;
                }
            }

            memQueue.removeFirst(offset);
        }

        // Entries beyond diskLimit are dropped from memory only, not deleted from storage here, so
        // dbExhausted is cleared to let them load again later.
        if (dbQueue.size() > diskLimit) {
            int offset = dbQueue.size() - diskLimit;
            dbQueue.removeLast(offset);
            dbExhausted = false;
        } else if (dbQueue.size() < diskLimit * 2 / 3) {
            int loadLimit = diskLimit - dbQueue.size();
            requestLoad(loadLimit);
        }
    }

    private void requestLoad(int limit) {
        // At most one load is in flight, and none once storage is known to be exhausted.
        if (limit == 0 || loading || dbExhausted) return;
        // The in-memory count is taken now and passed to the query together with the limit.
        int size = memQueue.size() + dbQueue.size();
        loading = true;

        EventHandlers.getEventDbHandler().post("Event.load", () -> loadFromDb(limit, size));
    }

    private void loadFromDb(int limit, int size) {
        List<EventReportItem> list = (List<EventReportItem>) EventStorage.query(domain, type, size, limit);
        // Results are posted back to the event handler, so queue changes stay on that handler.
        EventHandlers.getEventHandler().post("Event.load", () -> onLoaded(list, limit));
    }

    private void onLoaded(List<EventReportItem> list, int limit) {
        // Fewer rows than requested means storage has nothing more to load for now.
        if (list == null || NullSafeOps.safeListSize(list) < limit) {
            dbExhausted = true;
        }
        if (list != null) {
            List<String> readLogs = new ArrayList<>();

            Iterator<EventReportItem> it = NullSafeOps.safeListIterator(list);
            while (it.hasNext()) {
                EventReportItem report = it.next();
                String logId = report.getLogId();
                if (TextUtils.isEmpty(logId))
                    continue;
                if (memQueue.contains(report) || dbQueue.contains(report) ||
                    sentIds.contains(logId)) {
                    // A duplicate means storage may still hold unseen rows beyond it, so
                    // exhaustion is cleared.
                    dbExhausted = false;
                    continue;
                }

                dbQueue.addLast(report);
                readLogs.add(logId);
            }
            EventLogger.info(TAG, logPrefix + "get logs from db: " + MapUtil.formatList(readLogs));
        }

        loading = false;
        // sentIds only matters while a load is in flight, so it is emptied once the load finishes.
        sentIds.clear();
        scheduleFlush();
    }

    private static void deleteLogs(List<String> ids) {
        EventStorage.deleteByIds(ids);
    }

    private void sendRequest(String content, Callback callback) {
        String host = domain;
        EventDomainConfig config = ConfigManager.getInstance().getDomainConfig(domain);
        if (!TextUtils.isEmpty(config.getRedirectUrl()))
            host = config.getRedirectUrl();
        final String url = config.isHttpsEnabled() ? "https://" + host : "http://" + host;
        HashMap<String, String> header = new HashMap<String, String>() {{
            // The report type travels in the header, e.g. type 3 sends "_ch=3".
            put("tk-ext", "_ch=" + type);
        }};
        EventRequest request = new EventRequest(url, content, header, config.isGzipEnabled());
        request.setEncryptLevel(config.getEncryptLevel());
        EventSender.send(request, callback);
    }
}
