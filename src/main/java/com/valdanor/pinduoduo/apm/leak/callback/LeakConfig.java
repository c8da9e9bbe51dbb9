package com.valdanor.pinduoduo.apm.leak.callback;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.valdanor.pinduoduo.apm.leak.LeakDetectorStrategy;
import com.valdanor.pinduoduo.apm.leak.peek.MapsAnalyzer;
import com.valdanor.pinduoduo.apm.leak.peek.MemoryPeekConfig;
import com.valdanor.pinduoduo.apm.leak.peek.VssPeekConfig;

import java.util.HashSet;
import java.util.Map;

/**
 * Every method has a default, so an implementation overrides only what differs from these values.
 */
public interface LeakConfig {
    default boolean isEnabled() {
        return true;
    }
    default void setCurrentScene(String scene){}

    default boolean isDebug() {
        return false;
    }

    default boolean isDumpHprof() {
        return true;
    }

    default boolean isUploadHprof() {
        return false;
    }

    default boolean isDumpOnCrash() {
        return false;
    }

    default boolean isTrackActivity(){
        return true;
    }
    default boolean isTrackFragment(){
        return true;
    }

    default boolean isForceGc() {
        return false;
    }
    /**
     * Default returns null rather than an empty map, so callers must check for null.
     */
    default Map<String, String> getCustomInfo(){
        return null;
    }

    /**
     * Default ties enabling to the device level reported by LeakDetectorStrategy.
     */
    default boolean isLeakEnabledForProcess() {
        return LeakDetectorStrategy.isDeviceLevelHigh();
    }

    default void addIgnoredNames(String... pathSet) {
    }

    default HashSet<String> getWhiteList() {
        return new HashSet<>();
    }

    default void onTaskStarted(String msg, long delay) {
    }

    /**
     * Default is 90 * 1000 = 90000, read as milliseconds given the factor.
     */
    default long getDumpTimeout() {
        return 90 * 1000;
    }

    default boolean isReportHeap() {
        return false;
    }

    /**
     * Null by default means no listener; callers must check before invoking.
     */
    default LeakListener getEventListener() {
        return null;
    }

    default boolean isAsyncDump() {
        return false;
    }

    default void onLeakResult(MapsAnalyzer.MapsResult result){
    }

    default boolean isSkipSystemApp() {
        return false;
    }

    default MemoryPeekConfig getHeapProvider() {
        return null;
    }

    default VssPeekConfig getTracker() {
        return null;
    }

    /**
     * Default cap of 33 tracked items.
     */
    default int getMaxTrackCount() {
        return 33;
    }

    default void reportLeak(String scene, long delay, MapsAnalyzer.MapsResult emptyResult) {
    }

    default void clearView(View view) {
    }

    default Bitmap drawableToBitmap(Drawable drawable) {
        return null;
    }


    /**
     * Default is 50 * 1024 * 1024 = 52428800 bytes.
     */
    default long getMaxBitmapSize() {
        return 50 * 1024 * 1024;
    }

    /** Whether activities' view models are watched too. */
    default boolean isWatchViewModel() {
        return false;
    }

    /** Whether a fragment's destroyed view is watched too. */
    default boolean isWatchFragmentView() {
        return false;
    }

    /** Whether watch requests hold their target weakly until they are handled. */
    default boolean isUseWeakReference() {
        return false;
    }

    /** A manual heap dump was uploaded to url. */
    default void onManualDumpHprofUploaded(String url, String dumpName) {
    }

    /** A heap dump taken at an out-of-memory crash was uploaded to url. */
    default void onOomHprofUploaded(String url) {
    }

    /** A heap dump taken at a memory peak (at topTime) was uploaded to url. */
    default void onMemoryToppedHprofUploaded(String url, long topTime) {
    }
}
