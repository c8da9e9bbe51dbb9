/*
 * A DexClassLoader subclass with no behaviour of its own; its one constructor hands all four
 * arguments unchanged to DexClassLoader.
 */
package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class PatchDexClassLoader5 extends DexClassLoader {
    public PatchDexClassLoader5(
            String dexPath,
            String optimizedDirectory,
            String librarySearchPath,
            ClassLoader parent
    ) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }
}
