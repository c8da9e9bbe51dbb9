/*
 * Loads patch classes from the given dex path, adding nothing to DexClassLoader's own behaviour.
 */
package com.android.efix.load;

import dalvik.system.DexClassLoader;

public class PatchClassLoader extends DexClassLoader {

    public PatchClassLoader(String dexPath, String optimizedDirectory, String librarySearchPath, ClassLoader parent) {
        super(dexPath, optimizedDirectory, librarySearchPath, parent);
    }

}
