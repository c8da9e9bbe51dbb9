/*
 * Exposes a Lottie animation view to Lego pages, both as a style-driven component and through the
 * ComponentBridge playback calls. applyAttribute copies most attribute ids straight onto the
 * LottieAnimationView but holds back the animation source and auto-play until its loop ends. It
 * then rebuilds the animator listener list so the shared CallbackListener is registered once,
 * loads the source, and may start playback. Progress values cross the bridge as percentages and
 * are divided by 100 for Lottie. Finished animations report to the script engine through
 * CallbackListener, or through a one-shot FrameRangeListener for ranged playback.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.airbnb.lottie.LottieAnimationView;
import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.m2.value.JsValue;

public class LottieNode extends BaseComponent implements ComponentBridge {
    private static String logTag = "LegoV8.Lottie";
    /**
     * Created lazily on the first apply of id 238 and kept afterwards; clearing only drops its
     * data, and it is never set back to null.
     */
    private CallbackListener callbackListener = null;

    public LottieNode(LegoContext legoContext, Node node) {
        super(legoContext, node);
    }

    /**
     * Registered under the name lottie; the one shared instance is returned by getNodeDescription.
     */
    static NodeDescription nodeDescription = new NodeDescription("lottie", 80);

    @Override
    public void resume() {
        if (mView != null) {
            ((LottieAnimationView) mView).resumeAnimation();
        }
    }

    @Override
    public boolean isPlaying() {
        if (mView != null) {
            return ((LottieAnimationView) mView).isAnimating();
        }
        return false;
    }

    @Override
    public void setSource(String urlOrData) {
        PLog.i(logTag, "call setSource");
        setAnimationSource(urlOrData);
    }

    @Override
    protected View createView(LegoContext context, Node node) {
        return createLottieView(context, node);
    }

    /**
     * Despite the logged name, this only invalidates the view to force a redraw; playback state
     * and frame are left as they are.
     */
    @Override
    public void reset() {
        PLog.i(logTag, "call forceDisplayUpdate");
        if (mView != null) {
            ((LottieAnimationView) mView).invalidate();
        }
    }

    /**
     * Cancels playback, then moves the view back to frame 0 so it shows the start of the
     * animation.
     */
    @Override
    public void stop() {
        PLog.i(logTag, "call stop");
        if (mView != null) {
            ((LottieAnimationView) mView).cancelAnimation();
            ((LottieAnimationView) mView).setFrame(0);
        }
    }

    /**
     * Lottie's 0-to-1 progress is scaled up, so 0.4 comes back as 40; with no view the result is
     * 0.
     */
    @Override
    public float getProgress() {
        if (mView != null) {
            // progress reported as a percentage
            return (float) 100 * ((LottieAnimationView) mView).getProgress();
        }
        return 0;
    }

    @Override
    public float getMaxFrame() {
        if (mView != null) {
            return ((LottieAnimationView) mView).getMaxFrame();
        }
        return 0;
    }

    @Override
    public float getSpeed() {
        if (mView != null) {
            return ((LottieAnimationView) mView).getSpeed();
        }
        return 0;
    }

    @Override
    public long getDuration() {
        if (mView != null) {
            return ((LottieAnimationView) mView).getDuration();
        }
        return 0;
    }

    /**
     * Limits playback to startFrame through endFrame, starts it, and attaches a one-shot
     * FrameRangeListener carrying callback. Each call adds its own listener. An applyAttribute
     * before the range ends removes that listener along with all others, so its callback is then
     * not delivered.
     */
    @Override
    public void playRange(int startFrame, int endFrame, Object callback) {
        if (mView == null)
            return;
        LegoLog.info(logTag, "playWithFrameRange, startFrame=" + startFrame + ", endFrame=" + endFrame);
        ((LottieAnimationView) mView).setMaxFrame(endFrame);
        ((LottieAnimationView) mView).setMinFrame(startFrame);
        ((LottieAnimationView) mView).playAnimation();

        FrameRangeListener frameRangeListener = new FrameRangeListener(legoContext, (LottieAnimationView) mView);
        frameRangeListener.setCallbackData(callback);
        ((LottieAnimationView) mView).addAnimatorListener(frameRangeListener);
    }

    /**
     * Works like playRange but takes percentages: startProgress 25 and endProgress 75 become
     * Lottie bounds 0.25 and 0.75.
     */
    @Override
    public void playProgressRange(float startProgress, float endProgress, Object callback) {
        if (mView == null)
            return;
        LegoLog.info(logTag, "playWithProgressRange, startProgress=" + startProgress + ", endProgress=" + endProgress);
        ((LottieAnimationView) mView).setMaxProgress(endProgress / 100);
        ((LottieAnimationView) mView).setMinProgress(startProgress / 100);
        ((LottieAnimationView) mView).playAnimation();

        FrameRangeListener frameRangeListener = new FrameRangeListener(legoContext, (LottieAnimationView) mView);
        frameRangeListener.setCallbackData(callback);
        ((LottieAnimationView) mView).addAnimatorListener(frameRangeListener);
    }

    @Override
    public void play() {
        if (mView != null) {
            ((LottieAnimationView) mView).playAnimation();
        }
    }

    @Override
    public void applyAttribute(StyleState styleState, IntSet intSet) {
        super.applyAttribute(styleState, intSet);
        // Source and auto-play are only collected in the loop and acted on after it, so they take
        // effect after every other attribute in the same set.
        String urlOrData = null;
        boolean autoPlay = false;
        for (int i : intSet.toArray()) {
            switch (i) {
                // Percent to fraction: a style progress of 50 sets Lottie progress 0.5.
                case 103: {
                    // progress
                    float progress = (float) (UnboxGuard.unboxDouble(styleState.progress) / 100.0);
                    ((LottieAnimationView) mView).setProgress(progress);
                }
                break;
                case 234: {
                    ((LottieAnimationView) mView).setImageAssetsFolder(styleState.imageAssetsFolder);
                }
                break;
                case 243: {
                    ((LottieAnimationView) mView).setScaleType(styleState.scaleType);
                    PLog.i(logTag, "set content mode: " + styleState.scaleType);
                }
                break;
                case 225: {
                    ((LottieAnimationView) mView).setSpeed(styleState.speed);
                }
                break;
                // repeatInfinite maps to Integer.MAX_VALUE repeats; otherwise the count is 0,
                // meaning a single play.
                case 202: {
                    ((LottieAnimationView) mView).setRepeatCount(styleState.repeatInfinite ? Integer.MAX_VALUE : 0);
                }
                break;
                case 241: {
                    applyRepeatMode(styleState);
                    break;
                }
                case 242: {
                    applyRenderMode(styleState);
                    break;
                }
                case 224: {
                    urlOrData = styleState.animationSource;
                    break;
                }
                case 156:{
                    autoPlay = styleState.autoPlay;
                    break;
                }
                case 238:{
                    // Reusing one listener keeps only the latest callback data instead of stacking
                    // a new listener on each apply.
                    if (callbackListener == null) {
                        callbackListener = new CallbackListener(legoContext);
                    }
                    callbackListener.setCallbackData(styleState.callbackData);
                    break;
                }
            }
        }
        ((LottieAnimationView) mView).removeAllAnimatorListeners();
        // All listeners were just removed, including any pending FrameRangeListener from
        // playRange, so the shared callback listener is re-added here exactly once.
        if (callbackListener != null) {
            ((LottieAnimationView) mView).addAnimatorListener(callbackListener);
        }
        // Skipped when id 224 was absent from the set or the source is empty, so the current
        // animation stays loaded.
        if (!TextUtils.isEmpty(urlOrData)) {
            setAnimationSource(urlOrData);
        }
        // Only true when id 156 is in this set and autoPlay is on; an apply without id 156 does
        // not start playback.
        if (autoPlay) {
            ((LottieAnimationView) mView).playAnimation();
        }
    }

    @Override
    protected void clearAttribute(IntSet intSet, IntSet intSet1) {
        // super runs first. After the loop, every animator listener is detached, the callback
        // listener included even when id 238 is not being cleared, until the next applyAttribute
        // re-adds it.
        super.clearAttribute(intSet, intSet1);
        // Each cleared id returns to a fixed default: progress 0, no assets folder, FIT_CENTER,
        // speed 1, no repeat, RESTART mode, hardware acceleration off.
        for (int i : intSet.toArray()) {
            switch (i) {
                case 103: {
                    // progress
                    ((LottieAnimationView) mView).setProgress(0);
                }
                break;
                case 234: {
                    ((LottieAnimationView) mView).setImageAssetsFolder(null);
                }
                break;
                case 243: {
                    ((LottieAnimationView) mView).setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
                break;
                case 225: {
                    ((LottieAnimationView) mView).setSpeed(1);
                }
                break;
                case 202: {
                    ((LottieAnimationView) mView).setRepeatCount(0);
                }
                break;
                case 241: {
                    ((LottieAnimationView) mView).setRepeatMode(ValueAnimator.RESTART);
                }
                break;
                case 242: {
                    ((LottieAnimationView) mView).useHardwareAcceleration(false);
                }
                break;
                // The listener object is kept; with null data its onAnimationEnd only logs and
                // returns.
                case 238: {
                    if (callbackListener != null) {
                        callbackListener.setCallbackData(null);
                    }
                }
            }
        }
        ((LottieAnimationView) mView).removeAllAnimatorListeners();
    }

    private void applyRepeatMode(StyleState style) {
        LegoLog.info(logTag, "repeatMode: " + style.repeatMode);
        // 0 selects RESTART and 1 selects REVERSE; any other value leaves the repeat mode as it
        // was.
        switch (style.repeatMode) {
            case 0: {
                ((LottieAnimationView) mView).setRepeatMode(ValueAnimator.RESTART);
            }
            break;
            case 1: {
                ((LottieAnimationView) mView).setRepeatMode(ValueAnimator.REVERSE);
            }
            break;
        }
    }

    /**
     * Values outside 0 to 2 leave the current render mode unchanged. Lottie 2.7 has no RenderMode:
     * hardware (1) turns its hardware acceleration on; automatic (0) and software (2) keep its
     * default, software.
     */
    private void applyRenderMode(StyleState styleState) {
        LegoLog.info(logTag, "renderMode: " + styleState.renderMode);
        switch (styleState.renderMode) {
            case 0: {
                ((LottieAnimationView) mView).useHardwareAcceleration(false);
            }
            break;
            case 1: {
                ((LottieAnimationView) mView).useHardwareAcceleration(true);
            }
            break;
            case 2: {
                ((LottieAnimationView) mView).useHardwareAcceleration(false);
            }
            break;
        }
    }

    @Override
    public void pause() {
        if (mView != null) {
            ((LottieAnimationView) mView).pauseAnimation();
        }
    }

    private void setAnimationSource(String urlOrData) {
        // A null or empty source, or a missing view, is only logged; the message flags whether the
        // source was null and whether the view was null.
        if (TextUtils.isEmpty(urlOrData) || mView == null) {
            legoContext.getLogger().error(logTag,
                    "animation data, urlOrData is null or mView is null: " + (urlOrData == null) + ", view=" + (mView == null));
        } else {
            try {
                // Any string beginning with http, https included, is loaded as a URL; everything
                // else is parsed as inline JSON with null as the second argument. A parse
                // exception is logged with the full source string, not thrown.
                if (urlOrData.startsWith("http")) {
                    ((LottieAnimationView) mView).setAnimationFromUrl(urlOrData);
                } else {
                    ((LottieAnimationView) mView).setAnimationFromJson(urlOrData, null);
                }
            } catch (Exception e) {
                legoContext.getLogger().error(logTag, "lego lottie animation data parse error: " + urlOrData);
            }
        }
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return nodeDescription;
    }

    /**
     * Overridable factory; every cast to LottieAnimationView in this class relies on mView coming
     * from here.
     */
    protected LottieAnimationView createLottieView(LegoContext context, Node node) {
        return new LottieAnimationView(context.getContext());
    }

    /**
     * On animation end, emits callbackData to the script engine. Parser.Node goes to emitNode;
     * anything else is cast to JsValue, and a failed cast is swallowed by the catch.
     */
    public static class CallbackListener implements Animator.AnimatorListener {
        /**
         * Holds either a Parser.Node or, otherwise, a value treated as a JsValue; null means
         * nothing is sent when the animation ends.
         */
        private Object callbackData;

        public void setCallbackData(Object callbackData) {
            this.callbackData = callbackData;
        }

        private LegoContext legoContext;

        public CallbackListener(LegoContext context) {
            legoContext = context;
        }

        @Override
        public void onAnimationStart(Animator animation) {
            LegoLog.info(logTag, "onAnimationStart");
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                // With no data, the end event is only logged and nothing reaches the script
                // engine.
                if (callbackData == null) {
                    LegoLog.info(logTag, "onAnimationEnd node is null");
                    return;
                }
                // In the code, Parser.Node data goes to evaluateNode, and any other object is cast
                // to JsValue and passed to negateValue. A failed cast or script error lands in the
                // empty catch.
                if (legoContext != null && legoContext.getScriptEngine() != null) {
                    if (callbackData instanceof Parser.Node) {
                        legoContext.getScriptEngine().evaluateNode((Parser.Node) callbackData);
                    } else {
                        legoContext.getScriptEngine().negateValue((JsValue) callbackData);
                    }
                }
                LegoLog.info(logTag, "onAnimationEnd");
            } catch (Exception e) {
            }
        }

        /**
         * Cancel and repeat events do nothing; only the end event reaches the script engine.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
        }

        @Override
        public void onAnimationRepeat(Animator animation) {
        }
    }

    public static class Factory implements BaseComponent.ComponentFactory {
        @Override
        public BaseComponent create(LegoContext legoContext, Node node) {
            return new LottieNode(legoContext, node);
        }
    }

    /**
     * One-shot variant for ranged playback: it delivers the callback like its parent, then
     * detaches itself from the view so later runs of the animation do not fire it again.
     */
    public static class FrameRangeListener extends CallbackListener {

        private final LottieAnimationView lottieView;

        public FrameRangeListener(LegoContext context, LottieAnimationView lottieView) {
            super(context);
            this.lottieView = lottieView;
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // super runs first, so the callback is delivered before the listener detaches.
            super.onAnimationEnd(animation);
            if (lottieView != null) {
                lottieView.removeAnimatorListener(this);
            }
        }
    }
}
