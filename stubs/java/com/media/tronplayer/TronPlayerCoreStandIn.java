package com.media.tronplayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Stand-in for the tronplayer native player core (libtronplayer.so, reached through TronMediaPlayer's native
 * methods), which can't be had: a Robolectric shadow of TronMediaPlayer for the host, to be used with
 * {@code @Config(shadows = TronPlayerCoreStandIn.class, instrumentedPackages = "com.media.tronplayer")}.
 * native_setup gives the player a core handle and keeps the player's weak reference as the native side does;
 * with no decoder in this build, every prepare fails: the core calls back into the player's
 * postEventFromNative with MEDIA_ERROR and LOAD_PLAYER_FAILED, the way the library reports a core it cannot
 * run. Every other native method is left to Robolectric's default (no effect, default result).
 */
@Implements(value = TronMediaPlayer.class, isInAndroidSdk = false)
public class TronPlayerCoreStandIn {

    private static long nextHandle = 1;

    @RealObject
    private TronMediaPlayer player;

    private Object weakPlayer;

    @Implementation
    protected void native_setup(Object weakThis) {
        weakPlayer = weakThis;
        try {
            Field handle = TronMediaPlayer.class.getDeclaredField("mNativeMediaPlayer");
            handle.setAccessible(true);
            synchronized (TronPlayerCoreStandIn.class) {
                handle.setLong(player, nextHandle++);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected int _prepareAsync() {
        postEventFromNative(TronMediaPlayer.MEDIA_ERROR, TronMediaPlayer.LOAD_PLAYER_FAILED, 0);
        return 0;
    }

    private void postEventFromNative(int what, int arg1, int arg2) {
        try {
            Method post = TronMediaPlayer.class.getDeclaredMethod("postEventFromNative",
                    Object.class, int.class, int.class, int.class, Object.class);
            post.setAccessible(true);
            post.invoke(null, weakPlayer, what, arg1, arg2, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
