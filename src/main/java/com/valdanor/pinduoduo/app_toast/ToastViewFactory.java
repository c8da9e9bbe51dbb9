package com.valdanor.pinduoduo.app_toast;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

/**
 * ToastView 页面工厂
 */
public interface ToastViewFactory {
    /**
     * 构建Toast展示View
     *
     * @param context   上下文，用于inflate
     * @param rootView  父布局
     * @return Toast展示View
     */
    View createToastView(Context context, ViewGroup rootView);
}
