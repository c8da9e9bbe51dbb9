/*
 * Constructing an instance registers an empty callback token with the shared message center for
 * the "app_go_to_back" message.
 */
package com.valdanor.pdd_av_foundation.playcontrol.manager;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.ResultCallback;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.MessageCenterShell;

import java.util.Arrays;

public class AppBackgroundListener implements ProxyStrategy {
    /**
     * Static, so every construction overwrites the token stored by any earlier instance.
     */
    private static ResultCallback.CallbackToken backgroundListener;

    public AppBackgroundListener() {
        setup();
    }

    private void setup() {
        registerAppBackground();
    }

    private static void registerAppBackground() {
        backgroundListener = new ResultCallback.CallbackToken() {
        };
        MessageCenterShell.getInstance().register(backgroundListener, Arrays.asList(new String[]{"app_go_to_back"}));
    }
}
