/*
 * Keeps a static pool of three Bundles created when the class loads, and hands out an empty one on
 * request or else a new Bundle.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.event;

import android.os.Bundle;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.util.ArrayList;
import java.util.List;

public class BundlePool {
    private static List<Bundle> bundles = new ArrayList<>();

    static {
        int size = 3;
        for (int i = 0; i < size; i++) {
            bundles.add(new Bundle());
        }
    }

    /**
     * A pooled Bundle is returned to any caller while it is still empty and skipped once it holds
     * data; if all three hold data, a fresh unpooled Bundle is returned.
     */
    public static synchronized Bundle obtain() {
        int c = 3;
        for (int i = 0; i < c; i++) {
            if (NullSafeOps.safeListGet(bundles, i).isEmpty()) {
                return NullSafeOps.safeListGet(bundles, i);
            }
        }
        return new Bundle();
    }
}
