/*
 * A DexClassLoader subclass that only forwards its four constructor arguments, unchanged, to
 * DexClassLoader and defines nothing else.
 */
package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class PatchDexClassLoader6 extends DexClassLoader {
    public PatchDexClassLoader6(
            String dexPath,
            String optimizedDirectory,
            String librarySearchPath,
            ClassLoader parent
    ) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
