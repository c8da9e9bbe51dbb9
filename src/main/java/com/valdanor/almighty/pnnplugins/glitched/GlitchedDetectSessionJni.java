/*
 * Session wrapper for a native glitch-detection model loaded from pdd_pnn_plugins. Registration
 * goes to native code, and its "output" result is read as bytes by GlitchedResultReader.
 */
package com.valdanor.almighty.pnnplugins.glitched;

import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;
import com.valdanor.almighty.service.inference.data.AiData;

public class GlitchedDetectSessionJni extends AlmightyCommonSessionJni {

    protected native boolean onRegister(String config);

    @Override
    public boolean register(String config) {
        return onRegister(config);
    }

    @Override
    protected boolean onFeed(String key, AiData data) {
        return super.onFeed(key, data);
    }

    @Override
    public String getSoName() {
        return "pdd_pnn_plugins";
    }

    public GlitchedDetectSessionJni() {
        // The key here is "output", not "out" as in the other plugin sessions.
        addObjectAiDataReader("output", new GlitchedResultReader());
    }
}
