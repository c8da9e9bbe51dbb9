package com.valdanor.almighty.bean;

/**
 * Initialization callback that can wait for a download before delivering the result
 *
 */
public interface AlmightyInitAndWaitCallback<T> extends AlmightyCallbackWait<T> {
}
