/*
 * Takes a callback's arguments and, when the first is a Context and the second a String, plays
 * that string through the AudioPlayer singleton.
 */
package com.valdanor.station.audio;

import android.content.Context;

import com.android.efix.EfixProxy;
import com.android.efix.PatchRedirect;
import com.valdanor.router.ModuleService;
import com.valdanor.station.core.callback.ArgsConsumer;

public class ModuleServiceAudioManager implements ModuleService, ArgsConsumer {
    public static PatchRedirect efixTag;

    @Override
    public void accept(Object... args) {
        // When EfixProxy reports the call intercepted, the body is skipped.
        if (EfixProxy.proxy(new Object[]{args}, this, efixTag, false, 832).intercepted) {
            return;
        }
        if (args == null || args.length <= 1) {
            return;
        }
        Context context = null;
        if (args[0] instanceof Context) {
            context = (Context) args[0];
        }
        String newMsg = null;
        if (args[1] instanceof String) {
            newMsg = (String) args[1];
        }
        // A wrong type in either slot leaves it null, so accept(context, 42) plays nothing;
        // arguments past the second are ignored.
        if (context == null || newMsg == null) {
            return;
        }
        AudioPlayer.getInstance().play(context, newMsg);
    }
}
