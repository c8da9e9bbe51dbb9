/*
 * Loads VitaUriFile results for URI strings through a builder: one URI, a list returned as a map,
 * or a list passed to a Listener.
 */
package com.valdanor.pinduoduo.arch.vita;

import com.valdanor.pinduoduo.arch.vita.model.VitaUriFile;

import java.util.List;
import java.util.Map;

public interface VitaUriLoader {
    Builder builder();

    interface Listener {
        void onLoadResult(Map<String, VitaUriFile> results);
    }

    interface Builder {
        VitaUriFile load(String uriString);

        Map<String, VitaUriFile> load(List<String> uriStrings);

        void load(List<String> uriStrings, Listener listener);

        /**
         * Returns a Builder, so it can be chained before a load call.
         */
        Builder defaultDirectory(String directory);
    }
}
