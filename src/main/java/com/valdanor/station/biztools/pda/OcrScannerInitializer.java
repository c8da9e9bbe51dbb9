/*
 * Installs page lifecycle callbacks that keep a queue of weak references to live pages needing
 * phone OCR. When such a page is created, it is queued on the main thread and an engine reset and
 * create are posted to the OCR worker. When it is destroyed, it is removed, and once the queue is
 * empty a release is posted to the same worker. The queue is local to startLifecycleTracking and
 * lives only inside these callbacks.
 */
package com.valdanor.station.biztools.pda;

import android.app.Activity;
import android.os.Bundle;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.apm.common.api.ActivityLifecycleAdapter;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.station.biztools.ocr.OcrComponentManager;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.biztools.ocr.OcrEngine;
import com.valdanor.station.biztools.ocr.OcrWorker;
import com.valdanor.station.util.PageStackManager;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Creates the phone OCR when a page that needs it is created and releases it
 * once the last such page is destroyed.
 */
public class OcrScannerInitializer {
    public static void startLifecycleTracking() {
        // A LinkedBlockingQueue is thread-safe, and the weak references let a page be collected
        // even while it is still listed.
        Queue<WeakReference<OcrListener>> queue = new LinkedBlockingQueue<>();

        PageStackManager.getInstance().setLifecycleCallbacks(new ActivityLifecycleAdapter() {

            private void enqueuePhoneOcr(OcrListener ocrListener, Queue<WeakReference<OcrListener>> quene) {
                // Pages that don't need phone OCR are never queued and never trigger an engine
                // create.
                if (ocrListener.needCreatePhoneOcr()) {
                    quene.offer(new WeakReference<>(ocrListener));
                    // Every qualifying page creation repeats the reset and create, even when the
                    // engine was already created for an earlier page.
                    OcrWorker.getInstance().post(() -> initOcrEngines());
                }
            }

            private void initOcrEngines() {
                OcrComponentManager.getInstance().resetState();
                OcrEngine.getInstance().createOcr();
            }

            private void releaseOcrScanner() {
                OcrEngine.getInstance().release();
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                super.onActivityCreated(activity, bundle);
                if (activity instanceof OcrListener) {
                    OcrListener ocrListener = (OcrListener) activity;
                    // The enqueue is posted to the main handler rather than run here, so the page
                    // is listed only after onActivityCreated returns.
                    HandlerBuilder.getMainHandler(ThreadBiz.Tool).post("for_camera", () -> enqueuePhoneOcr(ocrListener, queue));
                }
            }

            private void removeFromQueue(OcrListener listener) {
                Iterator<WeakReference<OcrListener>> iterator = queue.iterator();
                while (iterator.hasNext()) {
                    WeakReference<OcrListener> reference = iterator.next();
                    if (reference != null) {
                        OcrListener weakListener = reference.get();
                        // Matching is by identity, and only the first matching reference is
                        // removed.
                        if (weakListener == listener) {
                            queue.remove(reference);
                            break;
                        }
                    }
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                super.onActivityDestroyed(activity);
                if (activity instanceof OcrListener) {
                    OcrListener ocrListener = (OcrListener) activity;
                    if (ocrListener.needCreatePhoneOcr()) {
                        removeFromQueue(ocrListener);
                        // Release happens only when no queued reference remains: with pages A and
                        // B open, destroying A keeps the engine and destroying B releases it.
                        if (queue.size() == 0) {
                            OcrWorker.getInstance().post(() -> releaseOcrScanner());
                        } else {
                            Iterator<WeakReference<OcrListener>> iterator = queue.iterator();
                            while (iterator.hasNext()) {
                                WeakReference<OcrListener> preView = iterator.next();
                                if (preView != null && preView.get() != null) {
                                    // The cast holds because only activities implementing
                                    // OcrListener are ever queued; the names of pages still queued
                                    // are logged.
                                    Activity preActivity = (Activity) preView.get();
                                    if (preActivity.getClass() != null) {
                                        Logger.e("OcrScannerInitTask", "preActivity:" + preActivity.getClass().getSimpleName());
                                    }
                                }
                            }
                        }
                    }
                }
            }

        });
    }


}
