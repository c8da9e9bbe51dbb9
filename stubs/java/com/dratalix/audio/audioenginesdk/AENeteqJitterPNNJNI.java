// Stand-in for the audio engine's native NetEQ jitter-buffer model binding (a JNI session of the
// almighty inference engine, like FaceAntiSpoofingSessionJni): no native library is here, so
// registering the model always fails and the session never initialises.
package com.dratalix.audio.audioenginesdk;

import com.valdanor.almighty.ai.session.AlmightyCommonSessionJni;

public class AENeteqJitterPNNJNI extends AlmightyCommonSessionJni {

    @Override
    public String getSoName() {
        return "audio_engine";
    }

    @Override
    public boolean register(String uri) {
        return false;
    }
}
