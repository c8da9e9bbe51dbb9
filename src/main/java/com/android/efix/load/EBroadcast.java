/*
 * Lets the app trigger a patch apply in its own running process by broadcast. sendHotApply sends
 * an intent carrying a version and limited to this package, and the receiver added by register
 * hands that version to EfixUtils.applyHotfix on a background thread. Failures to register or send
 * are swallowed.
 */
package com.android.efix.load;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;

public class EBroadcast extends BroadcastReceiver {
    private static final String ACTION_HOT_APPLY = "com.valdanor.pinduoduo.efix.hot.apply";
    private static final String EXTRA_VERSION = "version";
    private static final String PERMISSION_HOT_APPLY = "com.valdanor.station.DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION";

    static void register(Context context) {
        try {
            // From Android 13 the receiver is registered as not exported; earlier releases instead
            // require senders to hold the permission string.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(new EBroadcast(), new IntentFilter(ACTION_HOT_APPLY),
                        Context.RECEIVER_NOT_EXPORTED);
                return;
            }
            context.registerReceiver(new EBroadcast(), new IntentFilter(ACTION_HOT_APPLY), PERMISSION_HOT_APPLY, null);
        } catch (Throwable th) {
        }
    }

    static void sendHotApply(Context context, long version) {
        try {
            Intent intent = new Intent(ACTION_HOT_APPLY);
            intent.putExtra(EXTRA_VERSION, version);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
            Logger.i("EfixBroadcast", "sendBroadcast finish");
        } catch (Throwable th) {
        }
    }

    private static void applyPatch(Context context, long version) {
        EfixUtils.applyHotfix(context, version);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null || intent == null) {
            return;
        }
        if (TextUtils.equals(intent.getAction(), ACTION_HOT_APPLY)) {
            // A missing version extra reads as 0.
            long version = intent.getLongExtra(EXTRA_VERSION, 0L);
            Logger.i("EfixBroadcast", "onReceive hot apply patch v: %s.", version);
            // onReceive runs on the main thread, so the apply is posted to BackgroundHandler, with
            // context and version captured by the lambda.
            BackgroundHandler.post2(() -> { applyPatch(context, version); });
        }
    }
}
