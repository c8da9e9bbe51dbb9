/*
 * Keeps four queues of prebuilt views (text wrappers, text views, image views and yoga layouts) so
 * that layout code can take a view instead of constructing one. Each pooled view is built on a
 * MutableContextWrapper around the application context and is rebased onto the caller's context
 * when handed out. Taking a pooled view may schedule a refill for the next idle pass. The image
 * and yoga queues share one refill task and flag, and the two text queues share another. Each
 * obtain method records on the LegoContext whether a pooled or a new view was used.
 */
package com.valdanor.pinduoduo.lego.v8.pool;

import android.app.Application;
import android.content.MutableContextWrapper;
import android.os.MessageQueue;
import android.widget.ImageView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.view.LegoTextView2;
import com.valdanor.pinduoduo.lego.v8.view.TextWrapperView;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import java.util.concurrent.LinkedBlockingQueue;

public class ViewPool {
    /**
     * Read once when the singleton is built. Pooled views are created on a wrapper of this context
     * until an obtain call rebases them.
     */
    private Application appContext = LegoDependency.getHost().getApplication();
    int textBatchSize = 20;
    int textLowWater = 5;
    /**
     * A LinkedBlockingQueue built without a bound, so offer succeeds and poll returns null when
     * empty. Refill tasks and obtain calls on different threads can share it without extra
     * locking.
     */
    private final LinkedBlockingQueue<TextWrapperView> textWrapperViews = new LinkedBlockingQueue<>();

    int legoTextBatchSize = 8;
    int legoTextLowWater = 2;
    private final LinkedBlockingQueue<LegoTextView2> legoTextViews = new LinkedBlockingQueue<>();

    int imageBatchSize = 15;
    int imageLowWater = 5;
    private final LinkedBlockingQueue<ImageView> imageViews = new LinkedBlockingQueue<>();

    int yogaBatchSize = 45;
    int yogaLowWater = 10;
    private final LinkedBlockingQueue<YogaLayoutV8> yogaLayouts = new LinkedBlockingQueue<>();

    private volatile boolean imagePreloading;

    private volatile boolean textPreloading;

    /**
     * Refill tasks are handed to LegoHandler.runComputeTask rather than run inline.
     */
    private void post(Runnable preloader) {
        LegoHandler.runComputeTask(preloader);
    }

    private void scheduleTask(boolean inIdle, final Runnable task) {
        if (inIdle) {
            LegoHandler.runOnIdle(new MessageQueue.IdleHandler() {
                @Override
                public boolean queueIdle() {
                    post(task);
                    return false;
                }
            });
        } else {
            post(task);
        }
    }

    private void preloadImagesAndYoga(boolean async) {
        // A refill starts when either queue is at or below its low water. The flag is set before
        // scheduling, so further obtain calls skip scheduling until the task clears it.
        if (!imagePreloading && (imageViews.size() <= imageLowWater || yogaLayouts.size() <= yogaLowWater)) {
            imagePreloading = true;
            scheduleTask(async, imagePreloader());
        }
    }

    private void preloadTexts(boolean async) {
        if (!textPreloading && (textWrapperViews.size() <= textLowWater || legoTextViews.size() <= legoTextLowWater)) {
            textPreloading = true;
            scheduleTask(async, textPreloader());
        }
    }

    private ViewPool() {
    }

    private static class ViewPoolHolder {
        private static final ViewPool INSTANCE = new ViewPool();
    }

    public static ViewPool getInstance() {
        return ViewPoolHolder.INSTANCE;
    }

    private Runnable imagePreloadTask;

    /**
     * One cached Runnable refills both yoga layouts and image views. Each queue gets a whole batch
     * only if it is still at or below its low water when the task runs: 5 image views become 20,
     * while 6 are left alone.
     */
    public Runnable imagePreloader() {
        if (null == imagePreloadTask) {
            imagePreloadTask = new Runnable() {
                @Override
                public void run() {
                    if (yogaLayouts.size() <= yogaLowWater) {
                        for (int i = 0; i < yogaBatchSize; i++) {
                            MutableContextWrapper wrapper = new MutableContextWrapper(appContext);
                            // Pooled yoga layouts use the two-argument constructor, unlike the
                            // layout built directly in obtainYogaLayout.
                            yogaLayouts.offer(new YogaLayoutV8(wrapper, true));
                        }
                    }
                    if (imageViews.size() <= imageLowWater) {
                        for (int i = 0; i < imageBatchSize; i++) {
                            MutableContextWrapper wrapper = new MutableContextWrapper(appContext);
                            imageViews.offer(new ImageView(wrapper));
                        }
                    }
                    // Cleared only after both queues are checked, so a queue that runs low later
                    // can schedule again.
                    imagePreloading = false;
                    PLog.i("Pdd.LegoStaticComponentViewPool", "CreateImageAndYoga");
                }
            };
        }

        return imagePreloadTask;
    }

    private Runnable textPreloadTask;

    /**
     * Same pattern for text: 20 text wrapper views are added when that queue is at or below 5, and
     * 8 text views when that queue is at or below 2.
     */
    public Runnable textPreloader() {
        if (null == textPreloadTask) {
            textPreloadTask = new Runnable() {
                @Override
                public void run() {
                    if (textWrapperViews.size() <= textLowWater) {
                        for (int i = 0; i < textBatchSize; i++) {
                            MutableContextWrapper wrapper = new MutableContextWrapper(appContext);
                            textWrapperViews.offer(new TextWrapperView(wrapper));
                        }
                    }
                    if (legoTextViews.size() <= legoTextLowWater) {
                        for (int i = 0; i < legoTextBatchSize; i++) {
                            MutableContextWrapper wrapper = new MutableContextWrapper(appContext);
                            legoTextViews.offer(new LegoTextView2(wrapper));
                        }
                    }
                    textPreloading = false;
                    PLog.i("Pdd.LegoStaticComponentViewPool", "CreateText");
                }
            };
        }

        return textPreloadTask;
    }

    /**
     * Returns a pooled view rebased onto the caller's context, or, when the queue is empty, a new
     * view built directly on that context. The cast holds because textPreloader builds every
     * queued view on a MutableContextWrapper. When LegoAbFlags.isEnabledC is on, the render and
     * update marks carry index 1 for this view type; otherwise the plain markRender and markUpdate
     * are used.
     */
    public LegoTextView2 obtainLegoTextView(LegoContext context) {
        LegoTextView2 view = legoTextViews.poll();
        if (view != null) {
            ((MutableContextWrapper) view.getContext()).setBaseContext(context.getContext());
            // The refill check runs only after a pooled view is taken, since only that path
            // shrinks the queue.
            preloadTexts(true);
            if (LegoAbFlags.isEnabledC()) {
                context.markNodeRender(1);
            } else {
                context.markRender();
            }
        } else {
            view = new LegoTextView2(context.getContext());
            if (LegoAbFlags.isEnabledC()) {
                context.markNodeUpdate(1);
            } else {
                context.markUpdate();
            }
        }
        return view;
    }

    /**
     * Mirrors obtainLegoTextView, with node index 0.
     */
    public TextWrapperView obtainTextWrapperView(LegoContext context) {
        TextWrapperView view = textWrapperViews.poll();
        if (view != null) {
            ((MutableContextWrapper) view.getContext()).setBaseContext(context.getContext());
            preloadTexts(true);
            if (LegoAbFlags.isEnabledC()) {
                context.markNodeRender(0);
            } else {
                context.markRender();
            }
        } else {
            view = new TextWrapperView(context.getContext());
            if (LegoAbFlags.isEnabledC()) {
                context.markNodeUpdate(0);
            } else {
                context.markUpdate();
            }
        }
        return view;
    }

    /**
     * Mirrors obtainLegoTextView with node index 2, but checks the image and yoga refill instead
     * of the text refill.
     */
    public ImageView obtainImageView(LegoContext context) {
        ImageView view = imageViews.poll();
        if (view != null) {
            ((MutableContextWrapper) view.getContext()).setBaseContext(context.getContext());
            preloadImagesAndYoga(true);
            if (LegoAbFlags.isEnabledC()) {
                context.markNodeRender(2);
            } else {
                context.markRender();
            }
        } else {
            view = new ImageView(context.getContext());
            if (LegoAbFlags.isEnabledC()) {
                context.markNodeUpdate(2);
            } else {
                context.markUpdate();
            }
        }
        return view;
    }

    /**
     * Mirrors obtainImageView with node index 3. A pooled layout is also reset with resetForReuse
     * after its context is rebased and before it is handed out.
     */
    public YogaLayoutV8 obtainYogaLayout(LegoContext context) {
        YogaLayoutV8 layout = yogaLayouts.poll();
        if (layout != null) {
            ((MutableContextWrapper) layout.getContext()).setBaseContext(context.getContext());
            layout.resetForReuse();
            preloadImagesAndYoga(true);
            if (LegoAbFlags.isEnabledC()) {
                context.markNodeRender(3);
            } else {
                context.markRender();
            }
        } else {
            layout = new YogaLayoutV8(context.getContext());
            if (LegoAbFlags.isEnabledC()) {
                context.markNodeUpdate(3);
            } else {
                context.markUpdate();
            }
        }
        return layout;
    }
}
