package com.valdanor.pinduoduo.interfaces;

/**
 * The result callback of the social services declared here (IMService, CardService,
 * TimelineService). Those services have no implementation here, so nothing calls into it yet.
 */
public interface ResultCallback<T> {
}
