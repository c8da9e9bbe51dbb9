/*
 * Static entry point for fetching and loading native libraries through a pluggable DynamicSoImpl,
 * initialised with DefaultDynamicSoImpl. The overloads fill in autoFetch = true and a null tag
 * before reaching checkAndFetchSoWithTag.
 */
package com.valdanor.pinduoduo.dynamic_so;

import com.valdanor.core.log.Logger;

import java.util.List;

public class DynamicSoUtil {

    private static DynamicSoImpl impl = createDefaultImpl();

    public interface OnReadyListener {
        void onReady(String soName);
    }

    public static void checkAndFetchSo(List<String> libs, OnReadyListener readyListener) {
        checkAndFetchSo(libs, readyListener, true);
    }

    public static void checkAndFetchSo(List<String> libs, OnReadyListener readyListener,
                                       boolean autoFetch) {
       checkAndFetchSoWithTag(libs, readyListener, null, autoFetch);
    }

    public static void checkAndFetchSoWithTag(List<String> libs, OnReadyListener readyListener,
                                              String tag, boolean autoFetch) {
        // With no implementation the fetch is dropped after logging, so the listener is never
        // called; loadSo throws instead.
        if (impl == null) {
            Logger.e("Pdd.DynamicSOUtil", "checkAndFetchSo imple null");
            return;
        }
        // Calls served by the fallback implementation are reported first, then still carried out.
        if (impl instanceof DefaultDynamicSoImpl) {
            DummyDynamicSoReporter.report();
        }
        impl.fetchSo(libs, readyListener, tag, autoFetch);
    }

    public static void loadSo(String soName) throws Exception {
        if (impl == null) {
            throw new Exception("loadSo impl is null");
        }
        if (impl instanceof DefaultDynamicSoImpl) {
            DummyDynamicSoReporter.report();
        }
        impl.loadSo(soName);
    }

    /**
     * Runs during class initialisation, so impl is set before any static method executes.
     */
    private static DynamicSoImpl createDefaultImpl() {
        return new DefaultDynamicSoImpl();
    }

    public interface DynamicSoImpl {
        void fetchSo(List<String> libs, OnReadyListener readyListener, String tag, boolean autoFetch);
        void loadSo(String soName);
    }

}
