/*
 * Default SoLoader. It loads native libraries by base name through SoLoaderUtil and checks whether
 * a library file is present in the app's native library directory.
 */
package com.valdanor.almighty.loader.so;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.util.SoLoaderUtil;

import java.io.File;

public class AlmightyDefaultSoLoader extends SoLoader {
    @Override
    public boolean tryLoad(String libraryName) {
        // Any Throwable, including UnsatisfiedLinkError, becomes a warning log and a false result.
        // loadSystemLibrary, by contrast, lets it propagate.
        try {
            loadSystemLibrary(libraryName);
            return true;
        } catch (Throwable e) {
            Logger.w("Almighty.AlmightyDefaultSoLoader", "load", e);
        }

        return false;
    }

    @Override
    public void loadSystemLibrary(String libraryName) {
        SoLoaderUtil.loadSo(libraryName);
    }

    @Override
    public boolean hasNativeLibrary(Context context, String libraryName) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        // Returns false without touching the file system when there is no ApplicationInfo or its
        // nativeLibraryDir is empty.
        if (applicationInfo == null || TextUtils.isEmpty(applicationInfo.nativeLibraryDir)) {
            return false;
        }

        // Turns a base name into the platform file name, for example "foo" into "libfoo.so" on
        // Android. That file is then looked up inside nativeLibraryDir.
        String mappedName = System.mapLibraryName(libraryName);
        return NullSafeOps.safeFileExists(new File(applicationInfo.nativeLibraryDir, mappedName));
    }
}
