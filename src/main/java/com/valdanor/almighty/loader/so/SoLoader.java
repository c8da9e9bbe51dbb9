/*
 * Holds a replaceable, process-wide native library loader. getInstance lazily creates an
 * AlmightyDefaultSoLoader with double-checked locking on the volatile field, and setInstance
 * replaces it under the same lock.
 */
package com.valdanor.almighty.loader.so;

import android.content.Context;

public abstract class SoLoader {
    private static volatile SoLoader instance;

    public static SoLoader getInstance() {
        if (instance == null) {
            synchronized (SoLoader.class) {
                if (instance == null) {
                    instance = new AlmightyDefaultSoLoader();
                }
            }
        }
        return instance;
    }

    public static void setInstance(SoLoader soLoader) {
        synchronized (SoLoader.class) {
            instance = soLoader;
        }
    }

    public abstract boolean tryLoad(String libraryName);

    public abstract void loadSystemLibrary(String libraryName);

    public abstract boolean hasNativeLibrary(Context context, String libraryName);

    /**
     * Returns null for every name in this base class. A subclass can override it to report a path.
     */
    public String resolveLibraryPath(String libraryName) {
        return null;
    }
}
