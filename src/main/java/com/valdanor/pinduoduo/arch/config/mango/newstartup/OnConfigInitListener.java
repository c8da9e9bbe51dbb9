/*
 * No-argument callback that MangoInitializerV2 passes to ConfigInMemoryProvider.init.
 */
package com.valdanor.pinduoduo.arch.config.mango.newstartup;

public interface OnConfigInitListener {
    void onInit();
}
