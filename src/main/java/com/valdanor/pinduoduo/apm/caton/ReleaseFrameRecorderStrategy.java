/*
 * Measures frame rate and dropped frames while the user scrolls large RecyclerViews, then batches
 * the results for upload. On the first resume of an activity it hooks fragment views to attach a
 * scroll listener and runs a probe window from 500 ms to 2500 ms. Scroll state changes start and
 * stop sampling through the recorder's Choreographer callback. onFrame stores timestamps in a
 * fixed array. Stopping copies them and posts the analysis to a work handler, which turns them
 * into per-segment FPS values and a drop-level histogram. On pause, collected results are
 * serialized and uploaded once at least three exist.
 */
package com.valdanor.pinduoduo.apm.caton;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.apm.caton.protocol.FpsPayload;
import com.valdanor.pinduoduo.apm.common.Log2;
import com.valdanor.pinduoduo.apm.common.PapmContext;
import com.valdanor.pinduoduo.apm.common.protocol.BaseReportInfo;
import com.valdanor.pinduoduo.apm.common.protocol.ExtraInfo;
import com.valdanor.pinduoduo.apm.common.thread.WorkThreadManager;
import com.valdanor.pinduoduo.apm.common.upload.HttpUploader;
import com.valdanor.pinduoduo.apm.common.utils.JsonFormatUtils;
import com.valdanor.pinduoduo.threadpool.PddHandler;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * 实际生产使用
 */
public class ReleaseFrameRecorderStrategy implements FrameStrategy {
    // 每帧间隔时间（ns）
    private long frameIntervalNanos = 16666666L;
    /**
     * Set in bind; every start and stop goes through it, so bind must run before any lifecycle
     * event reaches this strategy.
     */
    private FrameRecorder2 recorder;

    // 采样列表
    private long[] frameTimestamps = new long[600 / 2];
    /**
     * Number of timestamps stored in frameTimestamps; reset to zero at each start and capped at
     * the array length by onFrame.
     */
    private int frameIndex = 0;

    /**
     * 0 means no scroll seen since the last reset, 1 means the last onScrolled had dy > 0, and 2
     * means zero or negative dy; read when scrolling goes idle.
     */
    private int scrollDirection;
    /**
     * Weak references let tracked activities be garbage collected; cleared entries are skipped by
     * isActivityTracked, not removed.
     */
    private List<WeakReference<Activity>> activities = new ArrayList<>();

    private int screenWidth;
    private int screenHeight;

    /**
     * Scanned from the first entry, and the first threshold the drop count reaches decides the
     * level, so entries run from largest to smallest as in the default table.
     */
    private int[] dropFrameLevels;
    /**
     * Filled by buildFpsInfo and drained by uploadTask; both are posted to the same work handler,
     * which orders their access.
     */
    private List<FpsAndDropFrameInfo> fpsInfoList = new ArrayList<>();

    /**
     * True between startFrameRecorder and stopFrameRecorder; makes repeated start or stop calls
     * return early.
     */
    private boolean running;
    private PddHandler handler;

    private RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            scrollDirection = dy > 0 ? 1 : 2; // 上滑为1，下滑为2
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // Going idle ends the sample: direction 1 is reported as scroll_down, and anything
                // else, including 0 when no onScrolled arrived, as scroll_up, tagged with the
                // RecyclerView's class name.
                stopFrameRecorder(scrollDirection == 1 ? "scroll_down" : "scroll_up", recyclerView.getClass().getSimpleName());
                if (scrollDirection == 1) {
                    // After a dy > 0 scroll, the first large-enough RecyclerView nested in this
                    // list's children also gets the listener, so inner lists are sampled too.
                    hookChildRecyclerView(recyclerView);
                }
                // Reset so the next gesture reports its own direction.
                scrollDirection = 0;
            } else {
                // Any non-idle state, such as dragging or settling, starts sampling; repeated
                // calls return early while running.
                startFrameRecorder();
            }
        }
    };

    private Runnable startTask = new Runnable() {
        @Override
        public void run() {
            startFrameRecorder();
        }
    };

    private Runnable stopTask = new Runnable() {
        @Override
        public void run() {
            // Ends the probe window as no_scroll unless a scroll already stopped sampling.
            stopFrameRecorder("no_scroll", null);
        }
    };

    private Runnable uploadTask = new Runnable() {
        @Override
        public void run() {
            Log2.debug("Papm.Caton.ReleaseFrameRecorder", "fpsAndDropFrameInfoList size: " + NullSafeOps.safeListSize(fpsInfoList));

            // Fewer than three results wait for a later pause.
            if (NullSafeOps.safeListSize(fpsInfoList) < 3) {
                return;
            }

            List<FpsAndDropFrameInfo> reportList = fpsInfoList;
            if (NullSafeOps.safeListSize(fpsInfoList) > 100) {
                // subList is a view, so the clear() below removes only the first 100 entries from
                // the backing list, and the rest stay in fpsInfoList for the next upload.
                reportList = fpsInfoList.subList(0, 100);
            }

            // Built on the work handler before the clear, so the JSON string already holds the
            // entries; the network upload then runs as a separate work task.
            final String report = buildReport(reportList);

            reportList.clear();

            WorkThreadManager.getInstance().executeTask(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpUploader.quickUpload(report);
                        Log2.debug("Papm.Caton.ReleaseFrameRecorder", "uploadFpsAndDropFrameInfo: " + report);
                    } catch (Throwable e) {
                        // Upload failures are only logged, and the cleared entries are not put
                        // back.
                        Log2.trace("Papm.Caton.ReleaseFrameRecorder", Log.getStackTraceString(e));
                    }
                }
            });
        }
    };

    private void hookFragmentLifecycle(Activity activity) {
        // Framework fragment lifecycle callbacks exist only from API 26, so older devices depend
        // on the support-library branch below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            activity.getFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentResumed(FragmentManager fm, final Fragment fragment) {
                    // The 500 ms delay lets the fragment lay out first, since findRecyclerView
                    // rejects a view whose width or height is still zero.
                    WorkThreadManager.getInstance().getMainHandler2().postDelayed("ReleaseFrameRecorderStrategy#findAndHookTargetView", new Runnable() {
                        @Override
                        public void run() {
                            hookTargetView(fragment.getView());
                        }
                    }, 500L);
                }
            }, true);
        }

        // Support fragments are hooked independently, so a FragmentActivity on API 26+ registers
        // both kinds; the true flag also covers nested child fragments.
        if (activity instanceof FragmentActivity) {
            android.support.v4.app.FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            fm.registerFragmentLifecycleCallbacks(new android.support.v4.app.FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentResumed(android.support.v4.app.FragmentManager manager, final android.support.v4.app.Fragment fragment) {
                    WorkThreadManager.getInstance().getMainHandler2().postDelayed("ReleaseFrameRecorderStrategy#findAndHookTargetView", new Runnable() {
                        @Override
                        public void run() {
                            hookTargetView(fragment.getView());
                        }
                    }, 500L);
                }
            }, true);
        }
    }

    //同一个activity 不需要反复hook监听滑动
    private boolean isActivityTracked(Activity activity) {
        // Compares by identity against live references only; since dead references stay, the list
        // grows by one entry per newly resumed activity.
        Iterator<WeakReference<Activity>> iterator = NullSafeOps.safeListIterator(activities);
        while (iterator.hasNext()) {
            WeakReference<Activity> weakRef = iterator.next();
            if (weakRef == null) {
                continue;
            }
            Activity existingActivity = weakRef.get();
            if (existingActivity != null && existingActivity == activity) {
                return true;
            }
        }
        return false;
    }

    //在activity 回调的resume中执行，所以需要提前延遲
    private void hookTargetView(View root) {
        // Only the first matching RecyclerView found depth-first gets the listener.
        RecyclerView mainRv = findRecyclerView(root);
        if (mainRv != null) {
            addScrollListener(mainRv);
        }
    }

    private void hookChildRecyclerView(RecyclerView main) {
        // Stops at the first child that yields a large-enough RecyclerView.
        for (int i = 0; i < main.getChildCount(); i++) {
            View childView = main.getChildAt(i);
            if (childView != null) {
                RecyclerView fragmentRv = findRecyclerView(childView);
                if (fragmentRv != null) {
                    addScrollListener(fragmentRv);
                    break;
                }
            }
        }
    }

    /**
     * Depth-first search that prunes any subtree whose root is not larger than half the screen, so
     * a small list inside a big layout is never returned; a null root also returns null.
     */
    private RecyclerView findRecyclerView(View root) {
        if (root == null) {
            return null;
        }

        if (!isLargeEnough(root)) {
            return null;
        }

        if (root instanceof RecyclerView) {
            return (RecyclerView) root;
        }

        if (root instanceof ViewGroup) {
            ViewGroup viewGroup = (ViewGroup) root;
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                View child = viewGroup.getChildAt(i);
                if (child != null) {
                    RecyclerView fragmentRv = findRecyclerView(child);
                    if (fragmentRv != null) {
                        return fragmentRv;
                    }
                }
            }
        }

        return null;
    }

    private void addScrollListener(RecyclerView rv) {
        // Removing first means rehooking the same view on later resumes or idle scrolls never
        // registers the shared listener twice.
        rv.removeOnScrollListener(scrollListener);
        rv.addOnScrollListener(scrollListener);
    }

    // 只处理面积超过屏幕一半的view
    private boolean isLargeEnough(View view) {
        // Example on a 1080x1920 screen: half is 1,036,800 pixels, so a 1080x1000 view (1,080,000)
        // passes while a 1080x900 view (972,000) fails.
        int viewLayoutSize = view.getWidth() * view.getHeight();
        int screenSize = screenWidth * screenHeight;
        return viewLayoutSize > screenSize * 0.5;
    }

    private void startFrameRecorder() {
        if (running) {
            // 已经在运行
            return;
        }

        Log2.debug("Papm.Caton.ReleaseFrameRecorder", "startFrameRecorder");

        running = true;
        // Drops any earlier window's timestamps; stopFrameRecorder has already copied them.
        resetFrameIndex();

        // Starts the Choreographer chain; each frame then reaches onFrame until cancelFrame.
        recorder.scheduleFrame();
    }

    private void stopFrameRecorder(final String reason, final String viewName) {
        if (!running) {
            // 不是运行状态
            return;
        }

        Log2.debug("Papm.Caton.ReleaseFrameRecorder", "stopFrameRecorder frameIndex: " + frameIndex);

        recorder.cancelFrame();

        // Copies only the filled part, so the array can be reused by the next start while the
        // analysis runs later on the work handler.
        final long[] timestamps = Arrays.copyOfRange(frameTimestamps, 0, frameIndex);
        final String taskName = PapmContext.getInstance().getConfig().getTaskName();
        postFpsInfoBuild(taskName, timestamps, reason, viewName);
        running = false;
    }

    private void resetFrameIndex() {
        frameIndex = 0;
    }

    private void postFpsInfoBuild(final String taskName, final long[] timestamps, final String reason, final String viewName) {
        handler.post("ReleaseFrameRecorderStrategy#obtainFpsAndDropFrameInfoAndUpload", new Runnable() {
            @Override
            public void run() {
                buildFpsInfo(timestamps, taskName, reason, viewName);
            }
        });
    }

    private void buildFpsInfo(long[] timestamps, String taskName, String reason, String viewName) {
        if (timestamps == null || timestamps.length == 0) {
            Log2.debug("Papm.Caton.ReleaseFrameRecorder", "obtainFpsAndDropFrameInfoAndUpload frameList is empty, return.");
            return;
        }

        int size = timestamps.length;
        // A single timestamp gives a zero span and also returns here, as does any window whose
        // first-to-last span is under 2E8 ns.
        if (NullSafeOps.safeLongArrayGet(timestamps, size - 1) - NullSafeOps.safeLongArrayGet(timestamps, 0) < 2E8F) {
            // 小于200毫秒，不认为有价值
            Log2.debug("Papm.Caton.ReleaseFrameRecorder", "obtainFpsAndDropFrameInfoAndUpload time too short return.");
            return;
        }

        // -1 marks a failed reflective read in bind; the drop math below needs a positive
        // interval.
        if (frameIntervalNanos < 0) {
            Log2.debug("Papm.Caton.ReleaseFrameRecorder", "reflect frameIntervalNanos failed! return!");
            return;
        }

        List<Integer> fpsList = new ArrayList<>();
        Map<Integer, Integer> dropFrameLevelMap = new HashMap<>();
        int fpsStart = 0;
        for (int i = 1; i < size; i++) {
            // 每隔2s计算一次fps，不到2秒最后一部分再算一次
            if (NullSafeOps.safeLongArrayGet(timestamps, i) - NullSafeOps.safeLongArrayGet(timestamps, fpsStart) >= 2000000000L || i == size - 1) {
                // A segment closes at 2 s or at the last frame but counts only if it spans at
                // least 200 ms; otherwise fpsStart stays put and those frames roll into the next
                // segment.
                if (NullSafeOps.safeLongArrayGet(timestamps, i) - NullSafeOps.safeLongArrayGet(timestamps, fpsStart) >= 2E8F) {
                    // 这段时间至少200毫秒，否则不认为有价值
                    float fps = (i - fpsStart) * 1000000000L / (NullSafeOps.safeLongArrayGet(timestamps, i) - NullSafeOps.safeLongArrayGet(timestamps, fpsStart));
                    // Example: 120 frame gaps over 2,000,000,000 ns give 60 fps; any value above
                    // 60 is clamped to 60.
                    fpsList.add((int) Math.min(fps, 60));
                    fpsStart = i;
                }
            }
            double duration = NullSafeOps.safeLongArrayGet(timestamps, i) - NullSafeOps.safeLongArrayGet(timestamps, i - 1);
            // With a 16,666,666 ns interval, a 50 ms gap gives (50,000,000 − 8,333,333) /
            // 16,666,666 = 2.5, cast to 2, while an on-time 16,666,666 ns gap gives 0.5, cast to
            // 0.
            int dropCount = (int) ((duration - frameIntervalNanos * 0.5) / frameIntervalNanos);
            int dropLevel = 0;
            // With the default table, a drop count of 2 first meets 1 at j = 4, giving level 6 − 4
            // − 1 = 1; 25 or more gives level 5; if no threshold matches, the level stays 0.
            for (int j = 0; j < dropFrameLevels.length; j++) {
                if (dropCount >= NullSafeOps.safeIntArrayGet(dropFrameLevels, j)) {
                    dropLevel = dropFrameLevels.length - j - 1;
                    break;
                }
            }
            // Counts frame gaps per drop level.
            if (dropFrameLevelMap.containsKey(dropLevel)) {
                NullSafeOps.safeMapPut(dropFrameLevelMap, dropLevel, UnboxGuard.unboxInteger((Integer) NullSafeOps.safeMapGet(dropFrameLevelMap, dropLevel)) + 1);
            } else {
                NullSafeOps.safeMapPut(dropFrameLevelMap, dropLevel, 1);
            }
        }

        Log2.debug("Papm.Caton.ReleaseFrameRecorder", "fps is: " + fpsList);
        Log2.debug("Papm.Caton.ReleaseFrameRecorder", "dropFrame is: " + dropFrameLevelMap);

        // The result is queued for the next upload and sent to listeners at once, both on the work
        // handler thread.
        FpsAndDropFrameInfo fpsAndDropFrameInfo = new FpsAndDropFrameInfo(taskName, fpsList, dropFrameLevelMap, reason, viewName);
        fpsInfoList.add(fpsAndDropFrameInfo);
        recorder.notifyCallbacks(fpsAndDropFrameInfo);
    }

    /**
     * Returns null on any failure; the caller in bind then unboxes that null into a long, and the
     * resulting exception is caught there.
     */
    private <T> T reflectField(Class<?> cls, String fieldName, Object target) {
        try {
            Field field = cls.getDeclaredField(fieldName);
            field.setAccessible(true);
            return (T) field.get(target);
        } catch (Throwable t) {
            Log2.error("Papm.Caton.ReleaseFrameRecorder", "reflectObject error.", t);
        }

        return null;
    }

    /**
     * Called by uploadTask on the work handler; pulls otherData from the shared recorder and wraps
     * the payload JSON as a string inside an outer FPS report whose id is a dash-free random UUID
     * of 32 hex characters.
     */
    public static String buildReport(List<FpsAndDropFrameInfo> list) {
        ExtraInfo extraInfo = ExtraInfo.Builder.newBuilder().setVersion(5)
                .setType("FPS").setEventTime(0L).setStartTime(PapmContext.getInstance().getConfig().getStartTime() / 1000).build();
        Map<String, String> otherData = FrameRecorder2.getInstance().getOtherData();

        FpsPayload fpsPayload = FpsPayload.Builder.newBuilder().setFpsInfoList(list).setExtraInfo(extraInfo).setOtherData(otherData).build();

        return JsonFormatUtils.toJson(BaseReportInfo.Builder.newBuilder().setPayload(JsonFormatUtils.toJson(fpsPayload)).setType("FPS").setReportId(UUID.randomUUID().toString().replace("-", "")).build());
    }


    @Override
    public void bind(FrameRecorder2 recorder) {
        this.recorder = recorder;
        handler = WorkThreadManager.getInstance().getWorkHandler();

        DisplayMetrics dm = PapmContext.getInstance().getApplication().getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // A null config table falls back to the default six thresholds.
        dropFrameLevels = CatonPlugin.getInstance().getConfig().getFpsLevels();
        if (dropFrameLevels == null) {
            dropFrameLevels = new int[]{25, 14, 7, 3, 1, 0};
        }

        // Reads Choreographer's private mFrameIntervalNanos for the handler thread's
        // Choreographer; if it fails the field becomes -1 and buildFpsInfo skips analysis, and
        // until the read runs the initial 16,666,666 ns value is used.
        handler.post("ReleaseFrameRecorderStrategy#getFrameIntervalNanos", new Runnable() {
            @Override
            public void run() {
                Choreographer choreographer = Choreographer.getInstance();
                try {
                    frameIntervalNanos = (Long) reflectField(choreographer.getClass(),
                            "mFrameIntervalNanos", choreographer);
                } catch (Throwable t) {
                    frameIntervalNanos = -1;
                    Log2.error("Papm.Caton.ReleaseFrameRecorder", "frameIntervalNanos", t);
                }
                Log2.debug("Papm.Caton.ReleaseFrameRecorder", "frameIntervalNanos is: " + frameIntervalNanos);
            }
        });
    }

    @Override
    public void onResumed(Activity activity) {
        // Cleared on every resume, even for an activity already tracked.
        scrollDirection = 0;

        // Already-tracked activities skip hooking and the probe window, so a returning activity is
        // sampled only through its scroll listeners.
        if (isActivityTracked(activity)) {
            return;
        }
        activities.add(new WeakReference<Activity>(activity));

        hookFragmentLifecycle(activity);

        // Probe window: sampling starts 500 ms after the first resume, and the stop task at 2500
        // ms ends whatever sampling is running then, including one a scroll started.
        WorkThreadManager.getInstance().getMainHandler2().postDelayed("ReleaseFrameRecorderStrategy#startFrameRecorder", startTask, 500);
        WorkThreadManager.getInstance().getMainHandler2().postDelayed("ReleaseFrameRecorderStrategy#stopFrameRecorder", stopTask, 2500);
    }

    @Override
    public void onPaused(Activity activity) {
        // Stopping first posts the current window's analysis to the work handler ahead of
        // uploadTask, and the handler runs them in that order.
        stopFrameRecorder("no_scroll", null);
        handler.post("ReleaseFrameRecorderStrategy#buildDataAndReport", uploadTask);
    }

    @Override
    public void onFrame(long frameTimeNanos) {
        // With 300 slots, recording stops after 300 frames, about 5 s at a 16,666,666 ns interval;
        // later frames still arrive but are ignored until the next start.
        if (frameIndex >= frameTimestamps.length) {
            // 超出数组范围，不记录
            return;
        }
        frameIndex++;
        frameTimestamps[frameIndex - 1] = frameTimeNanos;
    }
}
