/*
 * Sequences the color flashes on the main thread. Index 0 shows the flash prompt, then after 2000
 * ms animates from "#FFFFFFFF" to the first color and schedules applyColor 300 ms later. Later
 * indices call applyColor no sooner than 300 ms after the previous one. Each applyColor stores the
 * color, resets SDK detection and records startTime, which both the flash spacing and
 * onFlashComplete's delay are measured from. cancel removes the pending tasks and releases the
 * presenter.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.faceantispoofing.detect.ThreadUtils2;
import com.valdanor.station.R;

public class FlashDetector extends BasePresenter {
    private String currentColor;
    private int flashCount;
    /**
     * Only the most recently posted task of each kind is kept, and these two are what cancel
     * removes.
     */
    private Runnable startTask;
    private Runnable colorTask;
    private long startTime;

    public FlashDetector(PresenterConfig config, FaceDetector.DetectorCallback callback) {
        super(config, callback);
    }

    @Override
    protected String getTag() {
        return "FaceAntiSpoofing.FlashDetector";
    }


    public void onFlashReady(int set, int count, String color, float intensity) {
        Logger.i("FaceAntiSpoofing.FlashDetector", "[onFlashReady] index: " + set + ", count: " + count + ", color: " + color + ", intensity: " + intensity);
        flashCount = count;
        if (set == 0) {
            scheduleStart(color, intensity);
        } else {
            // Keeps flashes at least 300 ms apart. For example, startTime 1000 and now 1120 gives
            // 300 - 1120 + 1000 = 180 ms of delay, and anything 300 ms or older clamps to 0.
            long delay = 300 - System.currentTimeMillis() + startTime;
            if (delay < 0) {
                delay = 0;
            }
            Logger.i("FaceAntiSpoofing.FlashDetector", "[onFlashReady] delay: " + delay);
            scheduleColor(set, color, intensity, delay);
        }
    }

    private void scheduleStart(String color, float intensity) {
        config.view.showPrompt(R.string.face_anti_spoofing_state_prompt_flash);
        startTask = () -> startFlash(color, intensity);
        ThreadUtils2.postDelayedToMain(this.getTag() + "#startFlash1", startTask, 2000);
    }

    private void scheduleColor(int set, String color, float intensity, long delayTime) {
        Logger.i("FaceAntiSpoofing.FlashDetector", "[setFlashColor] position: " + set);
        colorTask = () -> applyColor(color, set, intensity);
        ThreadUtils2.postDelayedToMain(this.getTag() + "#setFlashColor", colorTask, delayTime);
    }

    private void applyColor(String color, int set, float intensity) {
        currentColor = color;
        // For index 0 the background was already set by the animation in startFlash, so only the
        // progress starts, sized by the total flash count.
        if (set == 0) {
            config.view.startProgress(flashCount);
        } else {
            config.view.setBgColor(color, intensity);
        }
        faceSdk.resetDetection();
        startTime = System.currentTimeMillis();
    }

    private void startFlash(String color, float intensity) {
        Logger.i("FaceAntiSpoofing.FlashDetector", "[startFlash] color is : " + color);
        config.view.showPrompt(R.string.face_anti_spoofing_state_prompt_stay_still);
        String fromColor = "#FFFFFFFF";
        config.view.setBgColorWithAnim(fromColor, color, intensity);
        scheduleColor(0, color, intensity, 300);
    }

    public void onFlashComplete() {
        // Uses the same 300 ms spacing as onFlashReady, so the last color stays on screen at least
        // that long before the background is restored.
        long delayTime = 300 - System.currentTimeMillis() + startTime;
        if (delayTime < 0) {
            delayTime = 0;
        }
        Logger.i("FaceAntiSpoofing.FlashDetector", "[onFlashComplete] delay: " + delayTime);
        // The callback is notified at once, while restoreColor and onFasComplete run after the
        // computed delay.
        if (callback != null) {
            ((FaceDetector.DetectorCallback) callback).onFaceDetectComplete();
        }
        ThreadUtils2.postDelayedToMain(this.getTag() + "#onFlashComplete", this::restoreColor, delayTime);
    }

    private void restoreColor() {
        if (currentColor != null) {
            config.view.setBgColorWithAnim(currentColor, "#FFFFFFFF", 1.0f);
        }
        config.view.onFasComplete();
    }

    public void onFlashFail() {
        Logger.i("FaceAntiSpoofing.FlashDetector", "[flashFail]");
        cancel(true);
    }

    /**
     * With reset true, the background also returns to "#FFFFFFFF" and the progress stops. In
     * either case release clears callback and listener afterwards.
     */
    public void cancel(boolean reset) {
        ThreadUtils2.removeFromMain(startTask);
        ThreadUtils2.removeFromMain(colorTask);
        if (reset) {
            config.view.setBgColor("#FFFFFFFF", 1.0f);
            config.view.stopProgress();
        }
        release();
    }
}
