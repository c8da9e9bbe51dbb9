/*
 * Callback that receives the old and new cvv strings whenever that value changes.
 */
package com.valdanor.pinduoduo.arch.config;

public interface ConfigCvvListener {
    void onConfigCvvChange(String oldCvv, String newCvv);
}
