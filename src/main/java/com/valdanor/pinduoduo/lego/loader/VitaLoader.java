package com.valdanor.pinduoduo.lego.loader;

import android.content.Context;

import com.valdanor.pinduoduo.lego.dependency.LegoDependency;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The first step of the chain: serves the bundle from the file the host's component packages
 * hold for it (LegoHost.getTemplatePathOverride), otherwise hands the load to its parent.
 */
class VitaLoader extends BundleLoader {

    VitaLoader(Context context, BundleLoader parent) {
        super(context, parent);
    }

    @Override
    public int getLoadType() {
        return 1;
    }

    @Override
    public void load(String bundleName, JsLoader.LoadListener listener) {
        long begin = System.currentTimeMillis();
        String path = LegoDependency.getHost().getTemplatePathOverride(bundleName);
        String script = path != null && new File(path).canRead() ? readFile(path) : null;
        int cost = (int) (System.currentTimeMillis() - begin);
        if (isValidScript(bundleName, script)) {
            if (listener != null) {
                listener.onSuccess(script, bundleName, getLoadType(), cost);
            }
        } else if (parent != null) {
            parent.load(bundleName, listener);
        } else if (listener != null) {
            listener.onError(bundleName, getLoadType(), cost, new FileNotFoundException("no component file for " + bundleName));
        }
    }
}
