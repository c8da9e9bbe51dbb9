package com.valdanor.pinduoduo.lego.service;

import android.view.View;

/**
 * Render callback. onStart is optional.
 */
public abstract class LegoRenderCallback {
    /**
     * 开始前回调
     */
    public void onStart(){};
    /**
     * 异常时回调
     *
     * @param errCode   错误码
     * @param errMsg    错误信息
     * @param throwable 异常
     */
    public abstract void onError(int errCode, String errMsg, Exception throwable);

    /**
     * View 初次完成渲染时回调
     *
     * @param view 初次完成渲染的 View
     */
    public abstract void onViewReady(View view);
}
