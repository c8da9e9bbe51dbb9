/*
 * Speaks toast text aloud through one shared Android TextToSpeech engine. It speaks only while
 * accessibility is enabled on the device and the speech experiment flag is on. The constructor,
 * reached lazily through the holder class, tries to create the engine, and speak tries again if
 * creation never started. ttsStatus records the engine's progress, which the init callback moves
 * forward, and text is spoken only once that status reports the engine ready. Each utterance uses
 * queue-add mode, so consecutive toasts are read in turn instead of cutting each other off.
 */
package com.valdanor.pinduoduo.app_toast.utils;

import android.os.Build;
import android.speech.tts.TextToSpeech;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.commonutil.DeviceUtil;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Locale;

public class ToastSpeaker {
    /**
     * Engine state: 0 not started, 1 creating, 2 ready after a successful onInit, 3 init failed.
     * Only state 0 lets initTextToSpeech build an engine, so a failed engine is never rebuilt.
     */
    private int ttsStatus = 0;
    private TextToSpeech tts;

    /**
     * The holder class defers building the singleton, and so creating the engine, until the first
     * getInstance call.
     */
    public static final class InstanceHolder {
        private static final ToastSpeaker INSTANCE = new ToastSpeaker();
    }

    public static ToastSpeaker getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public ToastSpeaker() {
        initTextToSpeech();
    }

    /**
     * Synchronized so two callers cannot both create an engine. If accessibility or the flag is
     * off, ttsStatus stays 0, which lets a later speak call try again.
     */
    private synchronized void initTextToSpeech() {
        boolean isSpeechEnabled = isSpeechEnabled();
        boolean isAccessibilityEnable = DeviceUtil.enableAccessibility();
        Logger.i("ToastTextToSpeech", "enableAccessibility=" + isAccessibilityEnable + ",ab=" + isSpeechEnabled);
        if (!isAccessibilityEnable || !isSpeechEnabled) {
            return;
        }
        try {
            if (this.ttsStatus != 0 || this.tts != null) {
                return;
            }
            // Marked as creating before the constructor returns, because onInit may arrive later
            // and move the state to 2 or 3.
            this.ttsStatus = 1;
            this.tts = new TextToSpeech(NewBaseApplication.getContext(), new TextToSpeech.OnInitListener() {
                public void onInit(int status) {
                    Logger.i("ToastTextToSpeech", "onInit initStatus=" + status);
                    // 0 is TextToSpeech.SUCCESS. On success the engine's language is set to the
                    // device's default locale.
                    if (status == 0) {
                        ToastSpeaker.this.ttsStatus = 2;
                        if (ToastSpeaker.this.tts != null) {
                            int setLanguage = ToastSpeaker.this.tts.setLanguage(Locale.getDefault());
                            Logger.i("ToastTextToSpeech", "setLanguage=" + setLanguage);
                            return;
                        }
                        return;
                    }
                    ToastSpeaker.this.ttsStatus = 3;
                }
            });
        } catch (Throwable ex) {
            Logger.e("ToastTextToSpeech", ex);
        }
    }

    private boolean isSpeechEnabled() {
        return AbTest.instance().isFlowControl("ab_toast_speech_6100", true);
    }

    public void speak(final CharSequence text) {
        try {
            // Both checks are read once and captured, so a delayed task uses the values from the
            // time of the call.
            final boolean isAccessibilityEnable = DeviceUtil.enableAccessibility();
            final boolean isSpeechEnabled = isSpeechEnabled();
            Logger.i("ToastTextToSpeech", "initStatus=" + this.ttsStatus + ",enableAccessibility=" + isAccessibilityEnable + ",ab=" + isSpeechEnabled);
            boolean needsInit = this.ttsStatus == 0;
            if (needsInit) {
                initTextToSpeech();
            }
            Runnable task = new Runnable() {
                public void run() {
                    // Every condition must hold. Otherwise the text is dropped silently, with
                    // nothing queued for later.
                    if (ToastSpeaker.this.ttsStatus == 2 && isAccessibilityEnable && isSpeechEnabled && text != null && ToastSpeaker.this.tts != null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // Queue mode 1 is TextToSpeech.QUEUE_ADD. The CharSequence overload
                            // exists from API 21, and older versions take a String.
                            ToastSpeaker.this.tts.speak(text, 1, null, null);
                        } else {
                            ToastSpeaker.this.tts.speak(text.toString(), 1, null);
                        }
                    }
                }
            };
            // If onInit has not reported ready within 200 ms, the delayed task finds ttsStatus not
            // 2 and the text is lost. When the engine already existed, the task runs at once on
            // the caller's thread.
            if (needsInit) {
                // Give a freshly created engine time to finish initializing.
                ThreadPool.getInstance().uiTaskDelay(ThreadBiz.PddUI, "ToastTextToSpeech#speak", task, 200L);
            } else {
                task.run();
            }
        } catch (Throwable ex) {
            Logger.e("ToastTextToSpeech", ex);
        }
    }
}
