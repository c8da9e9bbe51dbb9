package com.valdanor.pinduoduo.apm.leak.callback;

import android.view.View;

import java.util.Set;

/**
 * What the leak detector asks before it watches, dumps, repairs and uploads, and what it reports
 * back. The release strategy ({@code LeakDetectorStrategy}) gates on device, age and switches; the
 * debug one ({@code LeakReporter}) allows everything and warns on each finding.
 */
public interface LeakStrategy {

    boolean isEnabled();

    /** Whether the device is good enough for heap dumps; read once when the detector starts. */
    boolean isGoodDevice();

    boolean needDumpHprof();

    boolean isBeyondDumpInterval();

    boolean hasEnoughStorage();

    boolean needUploadHprof();

    boolean needRepair();

    /** Activities that must have been created in the process before a dump. */
    int getMinActivityCount();

    /** The dump this process made was uploaded: its leaked classes and its address. */
    default void onHprofUploaded(Set<String> leakClassSet, String objectPath, Set<LeakFilter> listeners) {
    }

    /** A fragment's view is being destroyed (its bitmaps can be checked). */
    default void handleDestroyedView(View view, String pageName) {
    }

    /** A fragment's view is being destroyed (its layout depth can be checked). */
    default void recordDestroyedView(View view, String pageName) {
    }
}
