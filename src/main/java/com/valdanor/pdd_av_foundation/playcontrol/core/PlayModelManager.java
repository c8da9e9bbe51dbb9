package com.valdanor.pdd_av_foundation.playcontrol.core;

import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Holds the play models that are still live, so a retry can tell a released or replaced stream
 * from the one it was started for.
 */
public class PlayModelManager {

    private static final PlayModelManager INSTANCE = new PlayModelManager();

    private final Store store = new Store();

    public static PlayModelManager getInstance() {
        return INSTANCE;
    }

    public Store getStore() {
        return store;
    }

    public static class Store {
        private final Map<PlayInfo, Boolean> models = Collections.synchronizedMap(new IdentityHashMap<PlayInfo, Boolean>());

        /**
         * The same model object when it is held, else null.
         */
        public PlayInfo find(PlayInfo model) {
            return model != null && models.containsKey(model) ? model : null;
        }
    }
}
