/*
 * Lazily created shared helper that keeps a list of CacheClearListener objects. When the user
 * confirms the clear-cache dialog, it calls each listener, tracks the event with the given scene
 * and params, and shows a success toast. The helper itself clears nothing; the listeners do the
 * work.
 */
package com.valdanor.station.biztools.utils;

import android.support.v4.app.FragmentActivity;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * h5缓存清理工具
 */
public class H5CacheCleaner {
    /**
     * volatile together with the double check in getInstance means the shared instance is built
     * once and other threads see it fully built. The constructor is public, so other instances
     * with their own lists can also exist.
     */
    private static volatile H5CacheCleaner instance;
    private List<CacheClearListener> cacheClearListeners;

    public static H5CacheCleaner getInstance() {
        if (instance == null) {
            synchronized (H5CacheCleaner.class) {
                if (instance == null) {
                    instance = new H5CacheCleaner();
                }
            }
        }
        return instance;
    }

    public H5CacheCleaner() {
        cacheClearListeners = new ArrayList<>();
    }

    /**
     * 增加缓存清除监听器
     */
    public void addCacheClearListener(CacheClearListener cacheClearListener) {
        // Duplicates and nulls are accepted: a listener added twice is called twice, and null
        // entries are skipped at confirm time.
        cacheClearListeners.add(cacheClearListener);
    }

    /**
     * 显示清理缓存确认弹窗
     */
    public void showClearCacheDialog(final FragmentActivity activity, final Map<String, String> params, final String scene) {

        StandardNormalDialog dialog = new StandardNormalDialog();
        dialog.setContentWithSplit("", "确定要清理缓存吗？", "确定", "取消", true);
        dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
            @Override
            public boolean onConfirm() {
                Iterator iterator = NullSafeOps.safeListIterator(cacheClearListeners);
                while (iterator.hasNext()) {
                    CacheClearListener item = (CacheClearListener) iterator.next();
                    if (item != null) {
                        item.onClear();
                    }
                }

                // Tracking and the toast come after every listener has returned, and they happen
                // even when no listener is registered.
                EventTracker.track(scene, params, null, true);

                ToastUtil.showInActivity(activity,"清理缓存成功");
                return true;
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "clearH5CacheDialog");
    }

    public interface CacheClearListener {
        void onClear();
    }
}
