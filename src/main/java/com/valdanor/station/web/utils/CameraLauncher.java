package com.valdanor.station.web.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import com.tencent.mars.xlog.PLog;

/**
 * Opens the system camera for a page's file chooser: the photo is written to the given Uri (a
 * content Uri from the station file provider from Android N on), and the result comes back to
 * the activity under the given request code.
 */
public class CameraLauncher {
    private static final String TAG = "CameraLauncher";

    public static void launch(Activity activity, Uri output, int requestCode) {
        if (activity == null) {
            PLog.i(TAG, "launch: no activity");
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, requestCode);
    }
}
