package com.melvetor.android.common.util;

import android.content.Context;

import com.valdanor.toast.ToastUtil;

/**
 * A short toast from any context; the app's toast ({@link ToastUtil}) under the name these callers
 * use.
 */
public class ToastUtils {

    public static void showToast(Context context, String text) {
        ToastUtil.showContextText(context, text);
    }
}
