package com.valdanor.pinduoduo.foundation;

/**
 * The result callback of IMallChatExternalService.requestCoupon. The service has no implementation
 * here, so nothing calls into it yet.
 */
public interface ResultCallback<T> {
}
