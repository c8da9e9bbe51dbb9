/*
 * Builds URIs for image files that other apps can open, and sets the URI grant flags for intents
 * that carry them. getImageUri picks the URI form from the OS version and the file path: a
 * MediaStore content URI, a FileProvider URI, or a plain file URI. setImageDataAndType joins both
 * steps: it adds the flags and then sets the URI and MIME type on the intent.
 */
package com.valdanor.station.biztools.image;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

import java.io.File;

public class FileUris {
    public static Uri getImageUri(Context context, File file) {
        return (file != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.P && isMediaStoreUri(NullSafeOps.safeGetFilePath(file)))
            ? Uri.withAppendedPath(
            Uri.parse("content://media/external/images/media"), SafeOperations.safeSubstring(NullSafeOps.safeGetFilePath(file), NullSafeOps.safeStringLastIndexOf(NullSafeOps.safeGetFilePath(file), "/") + 1))
            : Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? getFileProviderUri(context, file) : Uri.fromFile(file);
    }

    public static void addUriPermissionFlags(Intent intent, boolean read, boolean write) {
        if (intent == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            return;
        }
        if (read) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        if (write) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    public static void setImageDataAndType(Context context, Intent intent, String type, File file, boolean requestPermission) {
        // Read access is always asked for. Write access is asked for only when requestPermission
        // is set.
        addUriPermissionFlags(intent, true, requestPermission);
        intent.setDataAndType(getImageUri(context, file), type);
    }

    private static Uri getFileProviderUri(Context context, File file) {
        // The authority is the app's package name plus a fixed suffix, so it has to match the
        // provider authority declared for this app.
        return StationFileProvider.getUriForFile(
            context,
            NullSafeOps.safeGetPackageName(context) + ".pdd_station.fileProvider",
            file);
    }

    private static boolean isMediaStoreUri(String path) {
        return path.contains("media/external/images/media");
    }
}
