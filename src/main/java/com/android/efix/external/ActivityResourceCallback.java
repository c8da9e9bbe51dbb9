/*
 * Interface for a callback that is told when an activity obtains its assets or its resources.
 */
package com.android.efix.external;

import android.content.res.AssetManager;
import android.content.res.Resources;

public interface ActivityResourceCallback {
    void onActivityGetAssets(Resources resources, AssetManager assetManager);

    void onActivityGetResources(Resources originResources);
}
