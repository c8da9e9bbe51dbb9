/*
 * Serves the core A/B test interfaces from RemoteConfig. ab() returns a fresh ApolloAbTest on each
 * call, and optional() returns an object that reads experiment values with a default. Each
 * ApolloAbTest getter maps to one RemoteConfig lookup. Exp-key listeners pass through a
 * per-instance adapter map, so a listener can later be removed with the same wrapper RemoteConfig
 * received. Because ab() builds a new instance every time, that map is not shared between returned
 * objects, and unregistering through a different instance finds no adapter.
 */
package com.valdanor.station.appinit.core;

import com.valdanor.core.ab.api.AbChangeListener;
import com.valdanor.core.ab.api.GlobalListener;
import com.valdanor.core.ab.api.IAbTest;
import com.valdanor.core.ab.api.Optional;
import com.valdanor.core.ab.api.AbChangeCallback;
import com.valdanor.core.ab.impl.AbTestProvider;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.config.ExpKeyChangeListener;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AbTestImpl implements AbTestProvider {

    private static final String TAG = "AbTestImpl";

    @Override
    public IAbTest ab() {
        return new ApolloAbTest();
    }

    @Override
    public Optional optional() {
        return new Optional() {
            @Override
            public String getExpValue(String key, String defValue) {
                return RemoteConfig.getInstance().getStringWithDefault(key, defValue);
            }
        };
    }

    public static class ApolloAbTest implements IAbTest {

        /**
         * Keyed only by the caller's listener, not by tag. A second registration of the same
         * listener under another tag returns early and never reaches RemoteConfig.
         */
        private Map<com.valdanor.core.ab.api.ExpKeyChangeListener, ExpKeyChangeListener> expKeyChangedAdapter = new ConcurrentHashMap<>();

        @Override
        public String getExpTagByPageSn(String pageSection) {
            return RemoteConfig.getInstance().getStringConfig(pageSection);
        }

        @Override
        public String getExpTagForTrack(Map<String, String> paramMap) {
            return RemoteConfig.getInstance().getConfigFromMap(paramMap);
        }

        @Override
        public String getExpValue(String expKey, String defaultValue) {
            return RemoteConfig.getInstance().getStringWithDefault(expKey, defaultValue);
        }

        @Override
        public boolean getGrayValue(String key, boolean hardcode) {
            return RemoteConfig.getInstance().getBooleanConfig(key, hardcode);
        }

        @Override
        public String getTag(String key) {
            return RemoteConfig.getInstance().getRawString(key);
        }

        @Override
        public boolean hasInit() {
            // Reports RemoteConfig.isCustomProvider(), which is a different check from the
            // isInitialized() used by the try* methods below.
            return RemoteConfig.isCustomProvider();
        }

        @Override
        public boolean isFlowControl(String key, boolean defValue) {
            return RemoteConfig.getInstance().getBooleanOrDefault(key, defValue);
        }

        @Override
        public boolean isUpdatedCurrentProcess(int lastVersion) {
            // Passes the caller's version straight to isEnabledFor.
            return RemoteConfig.getInstance().isEnabledFor(lastVersion);
        }

        @Override
        public boolean staticRegisterABChangeListener(String tag, boolean isForceRemember, AbChangeCallback listener) {
            // Registers nothing and always reports false. The matching unregister and the
            // add/remove AbChangeListener methods likewise do nothing.
            return false;
        }

        @Override
        public void staticRegisterExpKeyChangedListener(String tag, boolean isForceRemember, com.valdanor.core.ab.api.ExpKeyChangeListener expChangeListener) {
            ExpKeyChangeListener adapter = NullSafeOps.safeMapGet(expKeyChangedAdapter, expChangeListener);
            if (adapter != null) return;
            // The adapter is stored before addExpListener, so the unregister path can hand
            // RemoteConfig this exact instance.
            adapter = expChangeListener::onExpKeyChange;
            NullSafeOps.safeMapPut(expKeyChangedAdapter, expChangeListener, adapter);
            RemoteConfig.addExpListener(tag, isForceRemember, adapter);
        }

        @Override
        public void staticRegisterGlobalListener(GlobalListener globalListener) {
            if (globalListener == null) return;
            // Global listeners are wrapped anew on every call and are not cached. Removal below
            // passes another new GlobalListenerAdapter, so matching depends on how that wrapper
            // compares.
            RemoteConfig.addGlobalListener(new GlobalListenerAdapter(globalListener));
        }

        @Override
        public boolean staticUnRegisterABChangeListener(String tag, AbChangeCallback listener) {
            return false;
        }

        @Override
        public void staticUnRegisterExpKeyChangeListener(String tag, com.valdanor.core.ab.api.ExpKeyChangeListener expChangeListener) {
            ExpKeyChangeListener adapter = NullSafeOps.safeMapGet(expKeyChangedAdapter, expChangeListener);
            if (adapter == null) return;
            // The map entry is dropped whatever tag is passed, before RemoteConfig removes the
            // listener.
            expKeyChangedAdapter.remove(expChangeListener);
            RemoteConfig.removeExpListener(tag, adapter);
        }

        @Override
        public void staticUnRegisterGlobalListener(GlobalListener globalListener) {
            if (globalListener == null) return;
            RemoteConfig.removeGlobalListener(new GlobalListenerAdapter(globalListener));
        }

        @Override
        public Boolean tryGetAbValue(String key, boolean flag) {
            // Before the config SDK is initialized this returns a boxed null, not the flag, so
            // callers must null-check before unboxing. For example, tryGetAbValue("k", true)
            // before init yields null plus a warning log.
            if (RemoteConfig.isInitialized()) {
                return isFlowControl(key, flag);
            }
            Logger.w(TAG, "config sdk has not init, key is %s", key);
            return null;
        }

        @Override
        public String tryGetExpValue(String expKey, String defaultValue) {
            if (RemoteConfig.isInitialized()) {
                return getExpValue(expKey, defaultValue);
            }
            Logger.w(TAG, "config sdk has not init, exp key is %s", expKey);
            // Likewise returns null, rather than defaultValue, before initialization.
            return null;
        }

        @Override
        public void addAbChangeListener(AbChangeListener mListener) {

        }

        @Override
        public void removeAbChangeListener(AbChangeListener mListener) {

        }

    }
}
