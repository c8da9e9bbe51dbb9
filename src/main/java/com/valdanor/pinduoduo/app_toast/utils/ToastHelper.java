/*
 * Static shortcuts that show a short, centred ToastView either in an Activity or in a given
 * Window.
 */
package com.valdanor.pinduoduo.app_toast.utils;

import android.app.Activity;
import android.content.Context;
import android.view.Window;

/**
 * 对 ToastView 显示接口的封装
 */
public class ToastHelper {

    static {
        // 类加载时初始化 ToastSpeaker
        ToastSpeaker.getInstance();
    }

    public static void showToast(Activity activity, String msg) {
        ToastView.show(activity, msg);
    }

    /**
     * For contexts that are not an Activity; the given window's decor view hosts the toast.
     */
    public static void showToastInWindow(Context context, Window window, String msg) {
        ToastView.show(context, window, msg);
    }
}
