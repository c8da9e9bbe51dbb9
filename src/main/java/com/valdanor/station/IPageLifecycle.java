package com.valdanor.station;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.valdanor.pinduoduo.basekit.message.JsonMessage;

/**
 * Interface a page implements to receive the host activity's lifecycle and messages. Only the ID,
 * type, state, theme, visibility and refresh methods have no default.
 */
public interface IPageLifecycle {
    /**
     * 获取page id和page type
     */
    public int getPageId();

    public int getPageType();
    /**
     * 获取 fragment
     */
    public default Fragment getPageFragment() {
        // Returns null unless the page overrides it, so callers must allow a page with no
        // fragment.
        return null;
    }
    /**
     * 用于设置 page 的状态
     */
    public void setPageState(int pageId, boolean isActivityPage);

    /**
     * actvitiy 的 onCreate 方法
     */
    default void onPageCreate(Bundle savedInstanceState) {
    }

    /**
     * actvitiy 的 onNewIntent 方法
     */
    default void onNewIntent(Intent intent) {
    }

    /**
     * 设置 page 主题
     */
    void setPageTheme(int key);

    /**
     * 设置 page 可见状态
     */
    void setPageVisibility(int addType);

    /**
     * 刷新 page
     */
    void onPageRefresh();

    /**
     * actvitiy 的 onResume 方法
     */
    default void onPageResume() {
    }

    /**
     * 处理 page 显示
     */
    default void onPageShow() {
    }

    /**
     * 处理 page 隐藏
     */
    default void onPageHide() {
    }

    /**
     * 保存 page 状态
     */
    default void onPageSaveState(Bundle bundle) {
    }

    /**
     * actvitiy 的 onDestroy 方法
     */
    default void onPageDestroy() {
    }

    /**
     * 获取窗口 flags
     */
    default int getWindowFlags(Activity activity) {
        // 0 means the page asks for no extra window flags by default.
        return 0;
    }

    /**
     * The default ignores activity results, so a page that launches for a result must override
     * this.
     */
    default void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The default ignores messages.
     */
    default void onMessage(JsonMessage message) {
    }
}
