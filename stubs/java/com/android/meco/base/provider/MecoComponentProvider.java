package com.android.meco.base.provider;

import java.io.IOException;
import java.util.Map;

/**
 * Stand-in for the meco kernel SDK's component provider (the SDK is not served): where the core
 * gets a newer kernel component from. The app implements the abstract part (ReleaseProvider, on
 * Vita); the rest has the SDK's plain defaults: a nested (not flat) layout, and no delete or move
 * support (moveComponent answers 0, not 1 = moved).
 */
public abstract class MecoComponentProvider {

    public abstract boolean lock();

    public abstract long lastModified();

    public abstract ComponentInput getInputStream() throws IOException;

    public abstract void release(ComponentInput componentInput, String extra, boolean flag);

    public abstract void updateConfig(Map<String, String> params);

    public boolean isFlatLayout() {
        return false;
    }

    public void deleteComponent(Map<String, String> extraData) {
    }

    public int moveComponent(String targetDir) {
        return 0;
    }
}
