package xmg.mobilebase.utils.dokodoor.a;

import android.content.Context;

/**
 * Stand-in for the dokodoor library (native code, libdokodoor.so), which lifts the hidden-API
 * restrictions of the runtime so that reflection on framework internals works. Under the JVM host
 * nothing restricts those calls, so there is nothing to lift.
 */
public class a_2 {
    public static void a(Context context) {
    }
}
