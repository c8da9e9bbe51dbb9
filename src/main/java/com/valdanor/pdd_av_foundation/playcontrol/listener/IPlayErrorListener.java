/*
 * Receives a player error code and its extras, which PlayListenerHandler passes through unmapped.
 */
package com.valdanor.pdd_av_foundation.playcontrol.listener;

import android.os.Bundle;

public interface IPlayErrorListener {
    void onError(int errorCode, Bundle extra);
}
