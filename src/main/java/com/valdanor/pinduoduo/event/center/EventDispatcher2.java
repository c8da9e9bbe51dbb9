package com.valdanor.pinduoduo.event.center;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.event.EventManager;
import com.valdanor.pinduoduo.event.config.ConfigManager;
import com.valdanor.pinduoduo.event.delegate.EventDelegateFacade;
import com.valdanor.pinduoduo.event.domain.EventDomain;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.entity.EventReport;
import com.valdanor.pinduoduo.event.error.ErrorReports;
import com.valdanor.pinduoduo.event.gate.Gate;
import com.valdanor.pinduoduo.event.listener.EventListenerManager;
import com.valdanor.pinduoduo.event.log.EventLogger;
import com.valdanor.pinduoduo.event.receiver.EventTransferReceiver;
import com.valdanor.pinduoduo.event.storage.EventStorage;
import com.valdanor.pinduoduo.event.storage.EventTrimmer;
import com.valdanor.pinduoduo.event.thread.EventHandlers;
import com.valdanor.pinduoduo.event.util.MapUtil;
import com.valdanor.pinduoduo.event.util.NumberUtil2;
import com.valdanor.pinduoduo.event.util.UrlUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Routes events into per url-and-priority domains; all dispatch work runs on the event handler
 * thread, so the domain map needs no lock.
 */
public class EventDispatcher2 {

    private Map<String, EventDomain> domains = new HashMap<>();

    private static class SingletonHolder {
        private static final EventDispatcher2 instance = new EventDispatcher2();
    }

    /**
     * Trimming and loading run on the DB thread; restored keys are then posted back to the event
     * thread to create domains.
     */
    private EventDispatcher2() {
        // 创建时做一些准备工作
        EventTrimmer.scheduleTrim(EventHandlers.getEventDbHandler(), true);
        EventHandlers.getEventDbHandler()
                .post("Event.load", this::dispatchLocalData);
        EventHandlers.getEventHandler()
                .post("Event.prepare", EventDispatcher2::prepareDelegate);
    }

    public static EventDispatcher2 getInstance() {
        return SingletonHolder.instance;
    }

    private void dispatch(final String url, final Event event) {
        // Null events and events with empty data are reported with code 102 and dropped.
        if (event != null && event.getEventData() != null && !event.getEventData()
                .isEmpty()) {
            String validUrl;
            // Without a caller url, the delegate picks one; no url at all is reported with code
            // 101.
            if (TextUtils.isEmpty(url)) {
                validUrl = EventDelegateFacade.getUrl(event);
            } else {
                validUrl = url;
            }

            if (TextUtils.isEmpty(validUrl)) {
                EventLogger.warnf("Event.EventCenter", "no matching url for event %s", event);
                // 无法匹配URL，上报异常
                ErrorReports.report(101, event.getEventData());
                return;
            }

            validUrl = UrlUtil.stripScheme(validUrl);
            // The rewrite result replaces the url, so priority and common params use the rewritten
            // url.
            validUrl = EventDelegateFacade.getRewriteUrl(validUrl, event);

            int priority = EventDelegateFacade.getPriority(validUrl, event);
            Map<String, String> commonParams = EventDelegateFacade.getCommonParams(validUrl, event);
            // 设置通用参数
            if (commonParams != null && !commonParams.isEmpty()) {
                // Common params overwrite same-named values set by the caller.
                event.getEventData()
                        .putAll(commonParams);
            } else {
                EventLogger.warn("Event.EventCenter", "commonParams is empty");
            }

            Map<String, String> eventData = event.getEventData();
            String op = NullSafeOps.safeMapGet(eventData, "op");
            String log_id = NullSafeOps.safeMapGet(eventData, "log_id");
            String app_version = NullSafeOps.safeMapGet(eventData, "app_version");
            String time = NullSafeOps.safeMapGet(eventData, "time");
            String page_sn = NullSafeOps.safeMapGet(eventData, "page_sn");
            String page_el_sn = NullSafeOps.safeMapGet(eventData, "page_el_sn");
            String sub_op = NullSafeOps.safeMapGet(eventData, "sub_op");
            String refer_page_sn = NullSafeOps.safeMapGet(eventData, "refer_page_sn");

            String _ck_seq = NullSafeOps.safeMapGet(eventData, "_ck_seq");
            String _ck_sequ = NullSafeOps.safeMapGet(eventData, "_ck_sequ");
            EventLogger.infof("Event.EventCenter", "dispatch logId=%s op=%s subOp=%s pageSn=%s pageELSN=%s referPageSN=%s appVersion=%s time=%s url=%s priority=%d ckSeq=%s ckSequ=%s",
                    log_id, op, sub_op, page_sn, page_el_sn, refer_page_sn, app_version, time, validUrl, priority, _ck_seq, _ck_sequ);
            // Called before listeners and enqueue, so changes made to the event here are seen by
            // both.
            EventDelegateFacade.willPublishEvent(validUrl, priority, event);

          /*
             非私密的才能分发
         */

            if (!event.isSecure()) {
                // 处理订阅消息
                EventListenerManager.getInstance()
                        .dispatch(event);
            }
            enqueue(validUrl, priority, event);
        } else {
            EventLogger.warn("Event.EventCenter", "eventData is empty");
            // 数据为空，上报异常
            ErrorReports.report(102, null);
        }
    }

    private void enqueue(String url, int priority, Event event) {
        Map<String, String> eventData = event.getEventData();

        // 获取签名
        String eventString = MapUtil.toQueryString(eventData);
        if (ConfigManager.getInstance()
                .getGeneralConfig()
                .isSignatureEnabled()) {
            Map<String, String> signature = EventDelegateFacade.getSignature(
                    NullSafeOps.safeMapGet(eventData, "app_version"),
                    NullSafeOps.safeMapGet(eventData, "time"),
                    eventString
            );
            if (signature != null && !signature.isEmpty()) {
                // Signature keys are sorted so the appended part is stable, e.g. "a=1&b=2" plus
                // "&k=v".
                eventString = eventString + "&" + MapUtil.toSortedQueryString(signature);
            }
        }

        int importance = EventDelegateFacade.getImportanceOfEvent(event);
        EventReport eventReport = new EventReport(
                NullSafeOps.safeMapGet(eventData, "log_id"),
                url,
                priority,
                eventString,
                NumberUtil2.parseLongOrDefault(NullSafeOps.safeMapGet(eventData, "time"), 0L),
                importance
        );

        // When not forced and the url is allowed, denied packages hand the event to another
        // receiver instead of storing it locally.
        if (!Gate.isForced() && Gate.isAllowed(url)) {
            Context context = EventManager.getInstance()
                    .getContext();
            if (Gate.isDenied(NullSafeOps.safeGetPackageName(context))) {
                EventTransferReceiver.forward(context, url, priority, event);
                return;
            }
        }

        if (url != null) {
            // A domain is shared per url and priority, e.g. "host/path:2"; it is created on first
            // use.
            getDomain(url, priority).addLog(eventReport);
        }
    }

    private EventDomain getDomain(String url, int priority) {
        String key = url + ":" + priority;
        EventDomain eventDomain = NullSafeOps.safeMapGet(domains, key);
        if (eventDomain != null) {
            return eventDomain;
        }
        EventLogger.infof("Event.EventCenter", "create domain for %s:%d", url, priority);
        eventDomain = new EventDomain(url, priority);
        NullSafeOps.safeMapPut(domains, key, eventDomain);
        return eventDomain;
    }

    private void dispatchAsyncWithPriority(final String url, final Event event, final int priority) {
        // The rewritten url is discarded here; the original url is enqueued and common params are
        // not added.
        EventDelegateFacade.getRewriteUrl(url, event);
        enqueue(url, priority, event);
    }
    private void dispatchAsync(final String url, final Event event) {
        dispatch(url, event);
    }

    private static void prepareDelegate() {
        EventDelegateFacade.prepareEnvironment();
    }

    private void dispatchLocalData() {
        // Returns early when storage reports no keys.
        Set<Pair<String, Integer>> keys = EventStorage.getKeys();
        if (keys == null) {
            return;
        }
        EventLogger.info("Event.EventCenter", "dispatchLocalData " + keys);
        EventHandlers.getEventHandler()
                .post("Event.create", () -> restoreLocalData(keys));
    }

    private void restoreLocalData(Set<Pair<String, Integer>> keys) {
        for (Pair<String, Integer> key : keys) {
            // Creating the domains lets stored events resume under their original url and
            // priority.
            getDomain(key.first, UnboxGuard.unboxInteger(key.second));
        }
    }

    public void send(final String url, final Event event) {
      // Posting keeps all dispatch on one thread, which the unlocked domains map relies on.
      EventHandlers.getEventHandler().post("Event.send", () -> dispatchAsync(url, event));
    }

    public void sendWithPriority(final String url, final int priority, final Event event) {
        EventHandlers.getEventHandler().post("Event.send", () -> dispatchAsyncWithPriority(url, event, priority));
    }

}
