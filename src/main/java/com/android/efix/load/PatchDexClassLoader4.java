/*
 * A plain DexClassLoader subclass whose only member is a constructor forwarding all four arguments
 * unchanged to DexClassLoader.
 */
package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class PatchDexClassLoader4 extends DexClassLoader {
    public PatchDexClassLoader4(
            String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
