package com.brivavio.barcode_pdd.util;

import android.content.Context;
import android.os.Vibrator;

public class VibrateUtils {

    public static void vibrate(Context context, long milliseconds) {
        Vibrator vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(milliseconds);
        }
    }
}
