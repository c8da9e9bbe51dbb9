/*
 * Implements MediaEngine with inert answers: every method except getContext and checkPermissions
 * returns null, false or 0, or does nothing. isAvailable and isRunning are always false, so
 * anything consulting them sees the engine as unavailable. Callers must handle null results, such
 * as those from createSessionInfo, getPairInfo or getMemoryInfo.
 */
package com.valdanor.station.appinit.core;

import android.content.Context;
import android.os.Debug;
import android.util.Pair;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.MediaEngine;
import com.valdanor.station.base.AppContextProvider;
import com.valdanor.station.uikit.util.PermissionUtils;

public class StubMediaCoreImpl implements MediaEngine {
    @Override
    public EngineRangeResult createSessionInfo(String s, boolean b, boolean b1, long l, int i, boolean b2) {
       return null;
    }

    @Override
    public void setParam(String s, String s1) {

    }

    @Override
    public String getParam(String s, String s1) {
        return null;
    }

    @Override
    public void setParamTriple(String s, String s1, String s2) {

    }

    @Override
    public String getParamTriple(String s, String s1, String s2) {
        return null;
    }

    @Override
    public void setFlag(String s, String s1, boolean b) {

    }

    @Override
    public boolean checkFlag(String s, String s1, boolean b) {
        return false;
    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public boolean getBool(String s, boolean b) {
        return false;
    }

    @Override
    public long getLong(int i) {
        return 0;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public Context getContext() {
        // The only method that yields a usable value, taken from AppContextProvider rather than
        // from any engine state.
        return AppContextProvider.getContext();
    }

    @Override
    public boolean isRunning() {
        return false;
    }

    @Override
    public String getStringByKey(String s) {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Pair<Boolean, Long> getPairInfo(int i) {
        return null;
    }

    @Override
    public Debug.MemoryInfo getMemoryInfo() {
        return null;
    }

    @Override
    public void release() {

    }

    @Override
    public boolean isPowerSaving() {
        return false;
    }

    @Override
    public String resolvePath(Context context, String s) {
        return null;
    }


    @Override
    public boolean checkPermissions(Context context, String... strings) {
        return !PermissionUtils.hasCameraPermission();
    }
}
