/*
 * The facade forwards every call to this contract. Implementers must supply the general and
 * per-domain configs, the common parameters, the signature and the event URL. The remaining hooks
 * default to neutral behaviour: the URL comes back unchanged, the filter config is null, priority
 * and importance are 0, and preparation and the publish callback do nothing.
 */
package com.valdanor.pinduoduo.event.delegate;

import com.valdanor.pinduoduo.event.config.EventDomainConfig;
import com.valdanor.pinduoduo.event.config.EventGeneralConfig;
import com.valdanor.pinduoduo.event.entity.Event;
import com.valdanor.pinduoduo.event.filter.Filter;

import java.util.Map;

public interface EventDelegateImpl {

    default void prepareEnvironment() {
    }

    EventGeneralConfig getGeneralConfig();

    EventDomainConfig getDomainConfig(String domain);

    Map<String, String> getCommonParamsWithEvent(String url, Event event);

    Map<String, String> getSignatureWithEvent(String url, String logId, String eventStr);

    String getUrlWithEvent(Event event);

    default String getRewriteUrl(String url, Event event) {
        return url;
    }

    default Filter.FilterConf getDomainFilterConf(String domain) {
        return null;
    }

    default void willPublishEvent(String url, int retry, Event event) {
    }

    default int getImportanceOfEvent(Event event) {
        return 0;
    }

    default int getPriorityWithEvent(String url, Event event) {
        return 0;
    }

}
