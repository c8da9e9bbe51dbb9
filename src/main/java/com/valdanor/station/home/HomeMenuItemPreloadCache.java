package com.valdanor.station.home;

import android.app.Activity;
import android.os.Looper;
import android.os.MessageQueue;

import com.valdanor.station.preload.HomePreloadManager;
import com.valdanor.station.preload.ui.HomeMenuItemView;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Menu item views of the single-layout home built ahead of time, while the main thread is idle,
 * so that HomeSingleLayoutAdapter can take them instead of building each one when the list binds.
 * Used on the main thread only.
 */
public class HomeMenuItemPreloadCache {
    private static final Deque<HomeMenuItemView> cachedItems = new ArrayDeque<>();

    /** Bumped by clear() so that an idle build queued before it adds nothing afterwards. */
    private static int generation;

    /**
     * Queues the build of as many items as the home menu had at the last data preload, or as
     * many as fit on the first screen when that is not known yet.
     */
    public static void preload(Activity activity, boolean compactMode) {
        if (activity == null) {
            return;
        }
        int count = HomePreloadManager.getIconCount(true);
        if (count <= 0) {
            count = HomePreloadManager.getMaxPreloadCount(true, false);
        }
        final int target = count;
        final int preloadGeneration = generation;
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (preloadGeneration != generation || activity.isFinishing()) {
                    return false;
                }
                // One view each idle pass keeps every pass short; the handler stays until the
                // target is reached.
                if (cachedItems.size() < target) {
                    cachedItems.add(new HomeMenuItemView(activity, compactMode));
                }
                return cachedItems.size() < target;
            }
        });
    }

    /** A preloaded item, or null when none is left. */
    public static HomeMenuItemView takeCachedItem() {
        return cachedItems.poll();
    }

    public static void clear() {
        generation++;
        cachedItems.clear();
    }
}
