/*
 * Returns a PinyinEngine when PinyinEngine.loadLibraries() succeeds, otherwise a FallbackEngine.
 */
package com.valdanor.pinduoduo.ime.engine;

public class EngineFactory {

    public static IEngine create() {
        if (PinyinEngine.loadLibraries()) {
            return new PinyinEngine();
        }

        return new FallbackEngine();
    }
}
