/*
 * Loads the PdicDecoder native library at most once per process and registers a configured
 * PdicDecoder with GlideDecoders. init checks the flag, then checks it again under the class lock.
 * If the plugin is present the library is loaded at once; otherwise a listener is registered for
 * it. initialized becomes true in both branches, so later init calls do nothing even when loading
 * did not happen.
 */
package com.valdanor.pinduoduo.glide.pdic;

import android.content.Context;

import com.bumptech.glide.fork.GlideDecoders;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.putils.NewBaseApplication;

public class PdicLoader {

    private static boolean initialized = false;

    private static boolean loaded = false;

    public static void init() {
        if (initialized) {
            return;
        }

        synchronized (PdicLoader.class) {
            if (initialized) {
                return;
            }

            Context context = NewBaseApplication.getContext();
            if (BusinessProxy.checkPlugin(context, "PdicDecoder")) {
                loadDecoder(context);
            } else {
                Logger.i("Image.PdicInit", "start download PdicDecoder");
                BusinessProxy.registerListener("PdicDecoder", new LoadCallback() {
                });
            }


            initialized = true;
        }
    }

    public static boolean isLoaded() {
        return loaded;
    }

    private static void loadDecoder(Context context) {
        try {
            // If loadLibrary throws, the catch below runs and loaded keeps its previous value; a
            // false result skips decoder setup.
            loaded = BusinessProxy.loadLibrary(context, "PdicDecoder");
            if (loaded) {
                PdicDecoder pdicDecoder = new PdicDecoder();
                // The AB value defaults to "0" and is set on the native decoder before the decoder
                // is registered with GlideDecoders.
                String abValue = AbTest.getStringValue("ab_fix_pdic_crash", "0");
                int ab = NumberUtils2.parseInt(abValue);
                pdicDecoder.setAb(ab);
                GlideDecoders.setPdicDecoder(pdicDecoder);
            }
            Logger.i("Image.PdicInit", "lib PdicDecoder load success");
        } catch (Throwable e) {
            Logger.e("Image.PdicInit", "loadLibrary PdicDecoder error:" + e);
        }
    }

    public interface LoadCallback {
    }
}
