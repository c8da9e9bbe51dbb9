/*
 * Callback interface that receives a single boolean result through onResult.
 */
package com.valdanor.almighty.config.callback;

public interface BooleanListener {
    void onResult(boolean value);
}
