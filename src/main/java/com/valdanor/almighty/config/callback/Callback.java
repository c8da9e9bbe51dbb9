/*
 * Callback interface that signals completion through a no-argument onComplete.
 */
package com.valdanor.almighty.config.callback;

public interface Callback {
    void onComplete();
}
