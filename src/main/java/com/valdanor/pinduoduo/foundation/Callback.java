package com.valdanor.pinduoduo.foundation;

/**
 * The callback type of the external chat and message service calls (IMallChatExternalService,
 * IMsgExternalService). Those services have no implementation here, so nothing calls into it yet.
 */
public interface Callback<T> {
}
