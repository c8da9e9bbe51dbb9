/*
 * Contract for a per-feature compatibility controller. It prepares and queries a feature, reads a
 * three-valued result, and applies or revokes compatibility against a host ApiMarker.
 * PnnCompatShell instantiates it.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core_api;

import android.content.Context;

public interface CompatController {
    enum CompatResult {
        UNKNOWN,
        YES,
        NO
    }

    void prepare(Context context, int feature);
    boolean isAllowed(Context context, int feature);
    CompatResult getResult(int feature);

    void applyCompat(Context context, ApiMarker hostApi, int feature);
    void revokeCompat(Context context, ApiMarker hostApi, int feature);

    /**
     * The three extra hooks default to false, false and -4, so implementations need not override
     * them.
     */
    default boolean checkCustom(Context context, long op, long v1, long v2, long v3, Object extra) {return false;}
    default boolean checkState(long id, int state1, int state2) {return false;}
    default int getCode(Context ctx, long state) {return -4;}
}
