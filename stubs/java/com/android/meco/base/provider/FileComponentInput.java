package com.android.meco.base.provider;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the meco kernel SDK's file component input (the SDK is not served): a kernel
 * component that lies unpacked in a directory, with the extra data the app attaches to it.
 */
public class FileComponentInput extends ComponentInput {
    private final File componentDir;
    private final Map<String, String> extraData = new HashMap<>();

    public FileComponentInput(File componentDir) {
        this.componentDir = componentDir;
    }

    public File getComponentDir() {
        return componentDir;
    }

    public Map<String, String> getExtraData() {
        return extraData;
    }
}
