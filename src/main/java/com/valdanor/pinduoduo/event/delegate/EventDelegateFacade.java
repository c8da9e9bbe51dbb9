/*
 * Routes event-pipeline calls (URL, rewrite, common parameters, signature, priority, importance,
 * configs, the publish hook and environment preparation) through static methods to one shared
 * EventDelegateImpl instance. The instance is built lazily on first use from the class that
 * EventHub's handler names in delegateClass, and every later call reuses it. Each public method
 * only forwards to that instance, so the delegate class must be set on the handler before the
 * first call.
 */
package com.valdanor.pinduoduo.event.delegate;

import com.valdanor.pinduoduo.event.EventHub;
import com.valdanor.pinduoduo.event.config.EventDomainConfig;
import com.valdanor.pinduoduo.event.config.EventGeneralConfig;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.filter.Filter;

import java.util.Map;

public class EventDelegateFacade {

    /**
     * Volatile, so a thread that reads it as non-null also sees the fully constructed instance; it
     * stays null until construction succeeds.
     */
    private static volatile EventDelegateImpl delegate;


    public static Map<String, String> getCommonParams(String url, Event event) {
        return getDelegate().getCommonParamsWithEvent(url, event);
    }

    public static int getPriority(String url, Event event) {
        return getDelegate().getPriorityWithEvent(url, event);
    }

    public static String getUrl(Event event) {
        return getDelegate().getUrlWithEvent(event);
    }

    public static String getRewriteUrl(String url, Event event) {
        return getDelegate().getRewriteUrl(url, event);
    }

    public static Map<String, String> getSignature(String url, String logId, String eventStr) {
        return getDelegate().getSignatureWithEvent(url, logId, eventStr);
    }

    public static EventGeneralConfig getGeneralConfig() {
        return getDelegate().getGeneralConfig();
    }

    public static EventDomainConfig getDomainConfig(String domain) {
        return getDelegate().getDomainConfig(domain);
    }

    public static Filter.FilterConf getDomainFilterConf(String domain) {
        return getDelegate().getDomainFilterConf(domain);
    }

    public static void willPublishEvent(String url, int retry, Event event) {
        getDelegate().willPublishEvent(url, retry, event);
    }

    public static int getImportanceOfEvent(Event event) {
        return getDelegate().getImportanceOfEvent(event);
    }

    public static void prepareEnvironment() {
        getDelegate().prepareEnvironment();
    }

    /**
     * Double-checked locking: the unlocked read skips synchronization once the field is set, and
     * the second check inside the lock stops two threads from each building an instance. If no
     * class is set or creation throws, null is returned and the next call tries again.
     */
    private static EventDelegateImpl getDelegate() {
        if (delegate != null) {
            return delegate;
        }

        synchronized (EventDelegateFacade.class) {
            if (delegate == null) {
                Class<?> klass = EventHub.getHandler().delegateClass;

                if (klass != null) {
                    try {
                        Class<? extends EventDelegateImpl> delegateImpl = (Class<? extends EventDelegateImpl>) klass;
                        // newInstance needs an accessible no-argument constructor; a class that
                        // does not implement EventDelegateImpl fails the cast here and is caught
                        // below.
                        delegate = delegateImpl.newInstance();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return delegate;

    }
}
