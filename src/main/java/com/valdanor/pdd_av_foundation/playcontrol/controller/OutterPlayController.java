/*
 * Public play controller that logs each call with a per-instance tag and forwards it to an
 * InnerPlayController built at construction. The inner controller is created once, using the
 * shell's application context when one is available. Every lifecycle, listener and flag call
 * passes straight through to it. Only release() tolerates a missing inner controller.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller;

import android.content.Context;
import android.view.ViewGroup;

import com.valdanor.pdd_av_foundation.pdd_media_core_api.AVCommonShell;
import com.valdanor.pdd_av_foundation.playcontrol.data.PlayInfo;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayErrorListener;
import com.valdanor.pdd_av_foundation.playcontrol.listener.IPlayEventListener;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import javax.microedition.khronos.egl.EGLContext;

public class OutterPlayController implements PlayControl {
    /**
     * The identity hash of this instance as a string, used here only to tell instances apart in
     * log lines.
     */
    private String tag = NullSafeOps.safeObjectHashCode(this) + "";
    private InnerPlayController refreshHandler;
    private Context appContext;

    public OutterPlayController(Context context) {
        // No shared EGL context is passed, so initPlayer builds the inner controller from the
        // context and a false sub-player flag.
        initPlayer(context, null, false);
    }

    private void initPlayer(Context context, EGLContext shareEglContext, boolean isSubPlayer) {
        appContext = context;
        // A non-null context from AVCommonShell replaces the caller's context, so the caller's
        // context is only a fallback.
        Context shellContext = AVCommonShell.getInstance().getContext();
        if (shellContext != null) {
            appContext = shellContext;
        }

        // With no shared EGL context the inner controller takes the sub-player flag; with one, it
        // is built to share that EGL context instead.
        if (shareEglContext == null) {
            refreshHandler = new InnerPlayController(appContext, isSubPlayer);
        } else {
            refreshHandler = new InnerPlayController(appContext, shareEglContext);
        }
    }

    @Override
    public void addEventListener(IPlayEventListener listener) {
        refreshHandler.addEventListener(listener);

    }

    @Override
    public void addErrorListener(IPlayErrorListener listener) {
        refreshHandler.addErrorListener(listener);
    }

    @Override
    public void setBusinessInfo(String bizType, String bizId) {
        PlayerLogger.i("OutterPlayController", tag, "setBusinessInfo called: " + bizType + " " + bizId);
        refreshHandler.setBusinessInfo(bizType, bizId);
    }

    @Override
    public void attachContainer(ViewGroup container) {
        PlayerLogger.i("OutterPlayController", tag, "attachContainer called");
        refreshHandler.attachContainer(container);
    }

    @Override
    public void preparePlayModel(PlayInfo model) {
        PlayerLogger.i("OutterPlayController", tag, "prepare playModel called");
        refreshHandler.preparePlayModel(model);
    }

    @Override
    public void start() {
        PlayerLogger.i("OutterPlayController", tag, "start called");
        refreshHandler.start();
    }

    @Override
    public void pause() {
        PlayerLogger.i("OutterPlayController", tag, "pause called");
        refreshHandler.pause();
    }

    @Override
    public void stop() {
        PlayerLogger.i("OutterPlayController", tag, "stop called");
        refreshHandler.stop();
    }

    @Override
    public void release() {
        PlayerLogger.i("OutterPlayController", tag, "release called");
        // The null check lets release run even if the inner controller was never assigned.
        if (refreshHandler != null) {
            refreshHandler.release();
        }
    }

    @Override
    public void setFlags(int flags) {
        PlayerLogger.i("OutterPlayController", tag, "setFlags called: " + flags);
        refreshHandler.setFlags(flags);
    }

    @Override
    public void removeFlags(int flags) {
        PlayerLogger.i("OutterPlayController", tag, "removeFlags called: " + flags);
        refreshHandler.removeFlags(flags);
    }

    @Override
    public boolean hasFlags(int flags) {
        // The only query in this class, and the only forwarded call that is not logged.
        return refreshHandler.hasFlags(flags);
    }


}
