/*
 * Bridges a script-driven Bézier style animation onto an Android ValueAnimator. Each frame turns
 * wall-clock time since start into a progress value, eases it with the interpolator and blends the
 * from and to JSON arrays. It merges the result as style into the component found under viewKey.
 * The cancelled and ended flags make the script end callback run, and be released, through one
 * exit only: normal end, a hand-triggered end, or cancel. The VM state is held weakly, so frames
 * and ends after the VM is gone or released only log a warning.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

import org.json.JSONArray;

import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.animation2.PropertyEvaluator;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.JsValue;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.ValueConverter;

public class BezierAnimationListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
    private final Interpolator interpolator;
    private final int animationId;
    private final JSFunction endCallback;
    private final String viewKey;
    WeakReference<VMState> stateRef;
    /**
     * Holds -1 until the constructor sets it, and is reset in onAnimationStart, so any start delay
     * is not counted as played time.
     */
    private long startTime = -1L;
    /**
     * Stays null when the converted from value is not a JSONArray; the same holds for toValues.
     */
    private JSONArray fromValues;
    private JSONArray toValues;

    /**
     * Set by cancel, and also after the hand-triggered end, because update calls cancel right
     * after onAnimationEnd; a later end event then returns early.
     */
    private boolean cancelled = false;
    private boolean ended = false;

    public BezierAnimationListener(VMState state, int animationId, Interpolator interpolator, String viewKey,
                                   VMTValue from, VMTValue to, JSFunction endCallback) {
        this.animationId = animationId;
        this.stateRef = new WeakReference<>(state);
        this.interpolator = interpolator;
        this.endCallback = endCallback;
        this.viewKey = viewKey;

        Object fromValues = ValueConverter.toJava(state, from);
        Object toValues = ValueConverter.toJava(state, to);
        if (fromValues instanceof JSONArray) {
            this.fromValues = (JSONArray) fromValues;
        }
        if (toValues instanceof JSONArray) {
            this.toValues = (JSONArray) toValues;
        }
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onAnimationCancel(Animator animator) {
        // If the animation already ended, the end path has released the callback in its finally
        // block, so it is not released a second time here.
        if (!cancelled && !ended) {
            VMState state = stateRef.get();
            if (state != null && !state.released()) {
                endCallback.release(state);
            }
        }
        cancelled = true;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        if (cancelled || ended) {
            return;
        }
        VMState state = stateRef.get();
        if (state != null && !state.released()) {
            try {
                // Set before the callback runs, so a re-entrant end or the cancel issued from
                // update cannot run it again.
                ended = true;
                // Removes this animation's id from the scroll helper before the script callback
                // runs.
                state.getContext().getScrollHelper().remove(animationId);
                if (LegoAbFlags.isReportCallFunctionError()) {
                    ExpressionEvaluator.executeVoidFunction(state, endCallback);
                } else {
                    state.callVoidJSFunction(endCallback);
                }
            } catch (Exception e) {
                state.getContext().getLogger().e("LegoAnimationListenerM2New", "execute bezier animate onEnd error", e);
            } finally {
                // Releases the callback even if it threw; the exception is logged and not
                // rethrown.
                endCallback.release(state);
            }
        } else {
            LegoLog.warn("LegoAnimationListenerM2New", "LegoAnimationListenerM2.onAnimationEnd: vmState gc " + state);
        }
    }

    @Override
    public void onAnimationStart(Animator animation) {
        startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        VMState state = stateRef.get();
        if (state != null && !state.released()) {
            long duration = animation.getDuration();
            float progress;
            long elapsedTime = SystemClock.elapsedRealtime();
            // Progress comes from elapsed real time and not from the animator's own fraction: with
            // duration 300 and 150 ms played, progress is 0.5.
            float playedTime = (float) (elapsedTime - startTime);
            if (duration > 0) {
                progress = playedTime / duration;
            } else {
                // With a zero duration, progress stays 0, so the hand-triggered end below does not
                // fire for this animator.
                progress = 0;
            }
            // The component is looked up again on every frame; if it is missing, no style is
            // applied, but the end check below still runs.
            BaseComponent component = state.getContext().getPage(viewKey);
            if (component != null) {
                // Clamps to 1 before easing, so a late frame at progress 1.2 still draws the final
                // values.
                float progress2 = interpolator.getInterpolation(Math.min(progress, 1.0f));
                JSONArray jsonArray = PropertyEvaluator.evaluateArray(progress2, this.fromValues, toValues);
                JsValue pd = com.valdanor.el.v8.bridge.ValueConverter.jsonToValue(jsonArray);
                StyleState styleState = new StyleState(state.getContext(), true);
                styleState.applyScriptValue(pd, state.getContext());
                component.mergeAttribute(styleState);
            }
            // once the full duration has passed, end the animation by hand
            if (progress >= 1) {
                // Runs the end callback first and then cancels. The cancel finds ended already
                // true, so it only sets cancelled, and the animator's own later end returns early.
                onAnimationEnd(animation);
                animation.cancel();
            }
        } else {
            LegoLog.warn("LegoAnimationListenerM2New", "LegoAnimationListenerM2.onAnimationUpdate: legoContext gc " + state);
        }
    }

}
