package com.valdanor.almighty.impl.download;

import com.valdanor.almighty.core.AlmightyClient;
import com.valdanor.core.log.Logger;

/**
 * The almighty client the AI plugin runs in, bound when the plugin starts (after the model state
 * is reset), so the AI downloads work against the host that started the plugin.
 */
public class AiHostBinder {

    private static volatile AlmightyClient host;

    public static void bind(AlmightyClient client) {
        host = client;
        Logger.i("Almighty.AiHostBinder", "bind host: " + (client != null));
    }
}
