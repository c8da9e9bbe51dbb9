/*
 * Plays an animated WebP frame by frame through a handler. The first subscriber starts a loop in
 * which loadNextFrame schedules one frame at a time. With useEngineFrames the frame bitmap is read
 * on an executor; otherwise a Glide request decodes it into a DelayTarget. Both paths post a
 * FRAME_READY_BITMAP message timed to the frame's render time. The handler callback routes it to
 * onBitmapReady or onFrameReady, which show the frame, notify listeners, release the previous
 * frame and ask for the next. The flags isRunning, isLoadPending, isCleared and pendingReset gate
 * this loop, and frames only load once the decoder has data from initWebpDecoder.
 */
package com.bumptech.glide.load.resource.webp;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import com.bumptech.glide.Glide;
import com.bumptech.glide.e_2;
import com.bumptech.glide.g_2;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.NoLogRunnable;
import com.valdanor.pinduoduo.threadpool.PddHandler;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;

import java.util.ArrayList;
import java.util.List;

public class WebpFrameLoader {

    private final com.bumptech.glide.i.a_2 decoder;
    private final com.bumptech.glide.load.engine.a.c bitmapPool;
    private final List<FrameListener> listeners = new ArrayList<FrameListener>();
    /**
     * Fixed in the constructor; it selects which of the two frame paths every load uses, and
     * whether frameBitmap or currentTarget holds the shown frame.
     */
    private final boolean useEngineFrames;
    private final PddHandler handler;
    private final long loadId;

    private Transformation<Bitmap> transformation;
    private Bitmap firstFrame;
    private Bitmap frameBitmap;
    /**
     * Computed by the helper from the first frame only; it is never updated as later frames
     * arrive.
     */
    private int frameByteSize;
    /**
     * Taken from the first frame, not from the width passed to the public constructor, which only
     * sizes the frame request.
     */
    private int width;
    private int height;
    private boolean isRunning = false;
    private boolean isCleared;
    /**
     * True from the moment a frame is scheduled until its ready message is handled, so at most one
     * frame is in flight.
     */
    private boolean isLoadPending = false;
    private boolean pendingReset;
    /**
     * Used only on the request path, where it is the target whose bitmap is on screen; it stays
     * null on the engine path.
     */
    private DelayTarget currentTarget;

    private final int sampleSize;
    private final e_2<com.bumptech.glide.i.a_2, com.bumptech.glide.i.a_2, Bitmap, Bitmap> requestBuilder;
    private final com.bumptech.glide.load.engine.c.b_2 frameExecutor;

    public WebpFrameLoader(
            Context context,
            com.bumptech.glide.i.a_2 decoder,
            int width,
            int height,
            int sampleSize,
            Transformation<Bitmap> transformation,
            Bitmap firstFrame,
            com.bumptech.glide.load.engine.a.c bitmapPool,
            long loadId) {
        this(
                decoder,
                sampleSize,
                loadId,
                createFrameRequest(context, decoder, width, height, bitmapPool, loadId),
                transformation,
                firstFrame,
                bitmapPool,
                context);
    }

    WebpFrameLoader(
            com.bumptech.glide.i.a_2 decoder,
            int sampleSize,
            long loadId,
            e_2<com.bumptech.glide.i.a_2, com.bumptech.glide.i.a_2, Bitmap, Bitmap> requestBuilder,
            Transformation<Bitmap> transformation,
            Bitmap firstFrame,
            com.bumptech.glide.load.engine.a.c bitmapPool,
            Context context) {
        this.decoder = decoder;
        this.sampleSize = sampleSize;
        this.loadId = loadId;
        this.requestBuilder = requestBuilder;
        this.bitmapPool = bitmapPool;
        this.transformation = transformation;
        this.firstFrame = firstFrame;
        frameByteSize = com.bumptech.glide.h.k.f(firstFrame);
        width = firstFrame.getWidth();
        height = firstFrame.getHeight();
        this.handler =
                com.valdanor.pinduoduo.threadpool.HandlerBuilder.generateMain(ThreadBiz.Image)
                        .noLog()
                        .callback(new MessageHandlerCallback())
                        .build();
        useEngineFrames = g_2.b().ag();

        frameExecutor = Glide.get(context).getEngine().q().a();
    }

    private void returnFirstFrame() {
        // hand the first frame back to the bitmap pool
        bitmapPool.a(firstFrame);
    }

    /**
     * Accepts null. A bitmap the pool rejects is recycled so its pixel memory is freed.
     */
    private void recycleBitmap(Bitmap bitmap) {
        // put the bitmap back into the pool, recycle it if the pool does not take it
        if (bitmap != null) {
            if (!bitmapPool.a(bitmap)) {
                bitmap.recycle();
            }
        }
    }

    private void loadNextFrame() {
        // onFrameReady and onBitmapReady call back here after each frame. Once stop() clears
        // isRunning, the loop ends after the frame in flight, and isLoadPending keeps a second
        // load from starting while one is outstanding.
        if (!isRunning || isLoadPending) {
            Logger.i(
                    "Image.WebpFrameLoader",
                    "loadNextFrame return, loadId:%d, isRunning:%b, isLoadPending:%b, isCleared:%b",
                    loadId,
                    isRunning,
                    isLoadPending,
                    isCleared);
            return;
        }

        // start() sets pendingReset, so after a restart the decoder is rewound before the first
        // frame and the old target is dropped and cleared on a later message.
        if (pendingReset) {
            decoder.c();
            pendingReset = false;
            if (currentTarget != null) {
                handler
                        .obtainMessage("WebpFrameLoader#loadNextFrame", MessageHandlerCallback.CLEAR_TARGET, currentTarget)
                        .sendToTarget();
            }
            currentTarget = null;
        }
        // Set before either path starts, so a re-entrant call, such as the load posted by
        // initWebpDecoder, returns early.
        isLoadPending = true;

        long frameDelay = decoder.j();
        // delays not above the configured threshold are replaced by the configured fallback
        if (frameDelay <= g_2.b().j()) {
            if (g_2.b().V()) {
                throw new IllegalStateException("webp frame interval illegal, loadId:" + loadId);
            }
            frameDelay = g_2.b().l();
        }
        // The render time is fixed before decoding, so decode time counts against the delay. A 100
        // ms delay with a 30 ms decode still shows the frame 100 ms after this line, not 130 ms.
        long frameRenderTime = SystemClock.uptimeMillis() + frameDelay;

        // Runs on this thread before either path, so the index captured for the DelayTarget below
        // is read after it.
        decoder.k();
        if (useEngineFrames) {
            // The lambda captures this frame's render time; the decoder's bitmap is read later on
            // the executor thread.
            frameExecutor.a("WebpFrameLoader#loadNextFrame", (NoLogRunnable) () -> sendFrameReady(frameRenderTime));
        } else {
            DelayTarget target = new DelayTarget(handler, decoder.l(), frameRenderTime);
            // The request's resource decoder reads the bitmap from this same decoder, so the
            // target receives the frame for the index captured above.
            requestBuilder.al(target, true);
        }
    }

    /**
     * Builds the one request that every request-path frame reuses. The model loader hands the
     * decoder through as the model and WebpFrameResourceDecoder turns it into a Bitmap. Disk
     * caching is off, so frames are never written to disk. The output is sized to width by height,
     * and loadId is attached.
     */
    private static e_2<com.bumptech.glide.i.a_2, com.bumptech.glide.i.a_2, Bitmap, Bitmap>
    createFrameRequest(
            Context context,
            com.bumptech.glide.i.a_2 decoder,
            int width,
            int height,
            com.bumptech.glide.load.engine.a.c bitmapPool,
            long loadId) {
        WebpFrameResourceDecoder frameResourceDecoder = new WebpFrameResourceDecoder(bitmapPool);
        WebpFrameModelLoader modelLoader = new WebpFrameModelLoader();
        com.bumptech.glide.load.b_2 signature = com.bumptech.glide.load.resource.a_2.c();
        return Glide.with(context)
                .o(modelLoader, com.bumptech.glide.i.a_2.class)
                .d(decoder)
                .b(Bitmap.class)
                .W(signature)
                .Y(frameResourceDecoder)
                .J(true)
                .V(DiskCacheStrategy.NONE)
                .I(width, height)
                .H(new com.bumptech.glide.g.b_2(loadId));
    }

    /**
     * Runs on the frame executor. The bitmap rides in the message, so onBitmapReady receives it on
     * the handler thread at the render time.
     */
    private void sendFrameReady(long frameRenderTime) {
        Bitmap frame = decoder.m();
        Message msg = handler.obtainMessage("WebpFrameLoader#onFrameReady", MessageHandlerCallback.FRAME_READY_BITMAP, frame);
        handler.sendMessageAtTime("WebpFrameLoader#onFrameReady", msg, frameRenderTime);
    }

    private void recycleCurrentBitmap() {
        recycleBitmap(frameBitmap);
        frameBitmap = null;
    }

    private void loadNextFrameFromHandler() {
        loadNextFrame();
    }

    public void initWebpDecoder(byte[] data) {
        decoder.a(null, data, new WebpFrameCallback(bitmapPool));
        Logger.i("Image.WebpFrameLoader", "initWebpDecoder, isRunning:%s, frameCount:%s, loadId:%d",
                isRunning, decoder.d(), loadId);
        // if resume is called before data provided, we need to start load first frame
        if (isRunning && decoder.d() > 0) {
            // Posted rather than called, so the first load runs on the handler thread like every
            // later one.
            handler.post(
                    "WebpFrameLoader#loadNextFrame",
                    this::loadNextFrameFromHandler);
        }
    }

    public int getFrameCount() {
        return decoder.d();
    }

    public int getLoopCount() {
        return decoder.f();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getByteSize() {
        return sampleSize + frameByteSize;
    }

    public int getCurrentFrameIndex() {
        // Returns -1 until a request-path frame has arrived. On the engine path it always returns
        // -1, because currentTarget is never set there.
        return currentTarget != null ? currentTarget.index : -1;
    }

    public int getDecoderIndex() {
        return decoder.h();
    }

    public int getDecoderCurrentIndex() {
        return decoder.h();
    }

    public Bitmap getFirstFrame() {
        return firstFrame;
    }

    public int getChunkCount() {
        return decoder.e();
    }

    /**
     * A duplicate listener is only fatal in strict mode. Otherwise it is added a second time, so
     * one unsubscribe leaves it subscribed. Subscribing to a cleared loader is logged but still
     * starts it, since start() resets isCleared.
     */
    public void subscribe(FrameListener listener) {
        if (isCleared) {
            Logger.e("Image.WebpFrameLoader", "subscribe but WebpFrameLoader is cleared, loadId:" + loadId);
        }
        if (listeners.contains(listener)) {
            Logger.e("Image.WebpFrameLoader", "Cannot subscribe twice in a row, loadId:" + loadId);
            if (g_2.b().V()) {
                throw new IllegalStateException("Cannot subscribe twice in a row, loadId:" + loadId);
            }
        }
        boolean start = listeners.isEmpty();
        listeners.add(listener);
        if (start) {
            start();
        }
    }

    /**
     * Removing the last listener only stops the loop; the frame in flight still arrives and is
     * shown, and only clear() releases resources.
     */
    public void unsubscribe(FrameListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty()) {
            stop();
        }
    }

    /**
     * Does nothing while already running. When the decoder has no frames yet, the first load waits
     * for initWebpDecoder.
     */
    public void start() {
        if (isCleared) {
            Logger.e("Image.WebpFrameLoader", "this webp frame loader was already cleared, loadId:" + loadId);
        }
        if (isRunning) {
            return;
        }
        isRunning = true;
        isCleared = false;
        // reset the decoder before the next frame is loaded
        pendingReset = true;
        if (decoder.d() > 0) {
            loadNextFrame();
        }
    }

    /**
     * Only clears the flag; a frame already scheduled still arrives, after which loadNextFrame
     * returns.
     */
    public void stop() {
        isRunning = false;
    }

    /**
     * Stops the loop and releases the current frame bitmap or target. That release runs directly
     * on the main looper, or is posted through the handler when called from another thread.
     * isCleared is then set, so frames arriving afterwards are released instead of shown, and the
     * decoder's b() runs last.
     */
    public void clear() {
        listeners.clear();
        returnFirstFrame();
        stop();
        if (useEngineFrames) {
            boolean isInMainThread = Looper.getMainLooper() == Looper.myLooper();
            if (isInMainThread) {
                recycleBitmap(frameBitmap);
                frameBitmap = null;
            } else {
                handler.post(
                        "WebpFrameLoader#clear",
                        this::recycleCurrentBitmap);
            }
        } else if (currentTarget != null) {
            final DelayTarget finalTarget = currentTarget;
            boolean isInMainThread = Looper.getMainLooper() == Looper.myLooper();
            if (isInMainThread) {
                Glide.clear(finalTarget);
            } else {
                Runnable runnable =
                        new Runnable() {
                            @Override
                            public void run() {
                                Glide.clear(finalTarget);
                            }
                        };
                handler.post("WebpFrameLoader#clear", runnable);
            }
            currentTarget = null;
        }
        isCleared = true;
        decoder.b();
    }

    /**
     * Besides stopping, makes the same decoder call that start's pending reset makes.
     */
    public void pause() {
        stop();
        decoder.c();
    }

    /**
     * Falls back to the first frame until a decoded frame has been installed.
     */
    public Bitmap getCurrentFrame() {
        if (useEngineFrames) {
            return frameBitmap == null ? firstFrame : frameBitmap;
        } else {
            return currentTarget != null ? currentTarget.getBitmap() : firstFrame;
        }
    }

    void onFrameReady(DelayTarget delayTarget) {
        // A frame arriving after clear() is released through a CLEAR_TARGET message and does not
        // continue the loop.
        if (isCleared) {
            handler
                    .obtainMessage("WebpFrameLoader#onFrameReady", MessageHandlerCallback.CLEAR_TARGET, delayTarget)
                    .sendToTarget();
            return;
        }

        // A target without a bitmap is skipped, but the loop still continues below.
        if (delayTarget.getBitmap() != null) {
            DelayTarget previous = currentTarget;
            currentTarget = delayTarget;

            // Listeners are walked from the end, so one that unsubscribes itself during the
            // callback does not shift an unvisited listener into its slot.
            for (int i = listeners.size() - 1; i >= 0; i--) {
                FrameListener listener = listeners.get(i);
                listener.onFrameAvailable(delayTarget.index);
            }

            // The old target is cleared only after currentTarget points at the new one and
            // listeners were told, and through a separate message rather than inside this
            // dispatch.
            if (previous != null) {
                handler
                        .obtainMessage("WebpFrameLoader#onFrameReady", MessageHandlerCallback.CLEAR_TARGET, previous)
                        .sendToTarget();
            }
        }

        // Must be cleared before loadNextFrame, which would otherwise return at its pending check.
        isLoadPending = false;
        loadNextFrame();
    }

    /**
     * Engine-path counterpart of onFrameReady. The loader owns these bitmaps directly, so the old
     * one goes straight back to the pool.
     */
    void onBitmapReady(Bitmap bitmap) {
        if (isCleared) {
            recycleBitmap(bitmap);
            return;
        }

        if (bitmap != null) {
            Bitmap previous = frameBitmap;
            frameBitmap = bitmap;

            for (int i = listeners.size() - 1; i >= 0; i--) {
                FrameListener listener = listeners.get(i);
                // The index reported is the decoder's current one at delivery time, not one
                // recorded when the load was scheduled.
                listener.onFrameAvailable(decoder.l());
            }

            if (previous != null) {
                recycleBitmap(previous);
            }
        }

        isLoadPending = false;
        loadNextFrame();
    }

    /**
     * Keeps the index and render time fixed when the load is scheduled. When Glide delivers the
     * bitmap, it stores it and posts itself to the handler for that time.
     */
    static class DelayTarget extends com.bumptech.glide.request.target.h<Bitmap> {
        private final PddHandler handler;
        private final int index;
        private final long readyTimeMillis;
        private Bitmap bitmap;

        public DelayTarget(PddHandler handler, int index, long readyTimeMillis) {
            this.handler = handler;
            this.index = index;
            this.readyTimeMillis = readyTimeMillis;
        }

        public Bitmap getBitmap() {
            return bitmap;
        }


        public void postResource(Bitmap resource, com.bumptech.glide.request.a.e<? super Bitmap> glideAnimation) {
            bitmap = resource;
            Message msg = handler.obtainMessage("WebpFrameLoader$DelayTarget#onResourceReady", MessageHandlerCallback.FRAME_READY_BITMAP, this);
            handler.sendMessageAtTime("WebpFrameLoader$DelayTarget#onResourceReady", msg, readyTimeMillis);
        }

        @Override
        public void onResourceReady(Bitmap resource, com.bumptech.glide.request.a.e<? super Bitmap> glideAnimation) {
            postResource(resource, glideAnimation);
        }
    }

    /**
     * For FRAME_READY_BITMAP, msg.obj is a Bitmap on the engine path and a DelayTarget otherwise.
     * CLEAR_TARGET messages clear a target through Glide and still return false.
     */
    private class MessageHandlerCallback implements Handler.Callback {
        public static final int FRAME_READY_BITMAP = 1;

        public static final int CLEAR_TARGET = 2;

        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == FRAME_READY_BITMAP) {
                if (useEngineFrames) {
                    onBitmapReady((Bitmap) msg.obj);
                } else {
                    DelayTarget target = (DelayTarget) msg.obj;
                    onFrameReady(target);
                }
                return true;
            } else if (msg.what == MessageHandlerCallback.CLEAR_TARGET) {
                Glide.clear((DelayTarget) msg.obj);
            }
            return false;
        }
    }

    /**
     * frameIndex is the target's recorded index on the request path and the decoder's current
     * index on the engine path.
     */
    public interface FrameListener {
        void onFrameAvailable(int frameIndex);
    }
}
