package com.valdanor.pinduoduo.arch.vita.inner;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * What this process has learnt about each component while updating it, by component id; kept in
 * memory only.
 */
public class CompStateManager {

    private static final CompStateManager INSTANCE = new CompStateManager();

    private final Map<String, CompState> states = new ConcurrentHashMap<>();

    public static CompStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * The state of the component, created empty on first use.
     */
    public CompState getState(String compId) {
        CompState state = states.get(compId);
        if (state == null) {
            CompState created = new CompState();
            state = states.putIfAbsent(compId, created);
            if (state == null) {
                state = created;
            }
        }
        return state;
    }

    public static class CompState {
        private volatile String notMeetAppVersion;

        /**
         * Records a version of the component that this app version can't use.
         */
        public void markNotMeetAppVersion(String version) {
            notMeetAppVersion = version;
        }
    }
}
