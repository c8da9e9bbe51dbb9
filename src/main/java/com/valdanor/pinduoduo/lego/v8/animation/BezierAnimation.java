/*
 * Script-callable functions that read their arguments from an ExpressionContext through
 * OpDispatcher and push one result back. cubicBezier and spring evaluate a timing curve at a
 * single point, and entriesToArray interpolates a start map toward an end map once. animate and
 * animateWithCurve run a ValueAnimator from 0 to 1, register it with the context's
 * AnimatorManager, and return the resulting cancel id to the script. On each frame, a listener
 * merges interpolated attributes into the component found by id; at the end it removes the
 * animator from the manager and invokes the script's finish callback. cancelAnimation takes that
 * same cancel id.
 */
package com.valdanor.pinduoduo.lego.v8.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.animation2.PropertyEvaluator;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.context.AnimatorManager;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.matrix.TransformCalculator;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Script bindings for bezier, keyframe and spring animations.
 */
public class BezierAnimation {
    private static final float[] easeIn = {0.42f, 0.0f, 1.0f, 1.0f};
    private static final float[] easeOut = {0.0f, 0.0f, 0.58f, 1.0f};
    private static final float[] easeInOut = {0.42f, 0.0f, 0.58f, 1.0f};
    private static final float[] ease = {0.25f, 0.1f, 0.25f, 1.0f};

    /**
     * Expects five arguments: the control points x0, y0, x1, y1, then the input x. With fewer than
     * five it logs a warning and pushes 0 instead of evaluating.
     */
    public static void cubicBezier(ExpressionContext exp, LegoContext context) {
        int length = 0;
        length = OpDispatcher.getArgCount(exp);


        if (5 > length) {
            LegoLog.warn("LegoTimingFunction", "cubicBezier function receive arguments length = " + length + ". Not support!");
            OpDispatcher.pushDouble(0f, exp);
            return;
        }

        CubicBezierInterpolator i = new CubicBezierInterpolator(OpDispatcher.getArg(0, exp).toDouble(), OpDispatcher.getArg(1, exp).toDouble(), OpDispatcher.getArg(2, exp).toDouble(), OpDispatcher.getArg(3, exp).toDouble());
        // The input is forced into [0, 1] before solving, so 1.3 is evaluated as 1 and -0.2 as 0.
        float x = clamp(OpDispatcher.getArg(4, exp).toDouble());
        OpDispatcher.pushDouble(i.solveY(x), exp);
    }

    /**
     * Values below 0 give 0 and values above 1 give 1; anything else is narrowed to float. A NaN
     * fails both comparisons and comes back as NaN.
     */
    private static float clamp(double in) {
        if (in < 0.0D) {
            return 0.0F;
        }
        return (double) in > 1.0D ? 1.0F : (float) in;
    }

    /**
     * Arguments are the target id, a duration in ms, a finish callback, the keyframe array and an
     * optional caller-chosen id. It pushes the cancel id, or undefined when the target id is
     * empty.
     */
    public static void animate(ExpressionContext exp, LegoContext context) {
        // The error is only reported; the call goes on and the animation still starts.
        if (context.isDeprecatedMergeAttr()) {
            context.getErrorHandler().report(context, context.getContext(), 151501, "__bezier.animate2 m2无实现");
        }
        JsValue id = OpDispatcher.getArg(0, exp);
        JsValue timeLen = OpDispatcher.getArg(1, exp);
        // The callback is held by the listener and invoked only after this call returns, so what
        // is stored is the result of JsValue.duplicate rather than the raw argument.
        JsValue finishCallback = JsValue.duplicate(OpDispatcher.getArg(2, exp));
        JsValue keyframes = OpDispatcher.getArg(3, exp);
        JsValue callId = null;
        if (OpDispatcher.getArgCount(exp) > 4) {
            callId = OpDispatcher.getArg(4, exp);
        }

        if (TextUtils.isEmpty(id.getStringValue())) {
            OpDispatcher.pushUndefined(exp);
            return;
        }
        LinearInterpolator i = new LinearInterpolator();

        long duration = timeLen.toLong();
        // KeyframeListener ignores the animated value and reads getCurrentPlayTime, so this 0-to-1
        // range with a linear interpolator only sets the timing.
        ValueAnimator anim = ValueAnimator.ofFloat(0.f, 1.f);

        AnimatorManager helper = context.getScrollHelper();
        // The duration-scale override is applied before the animator is registered and started.
        helper.overrideDurationScale(anim, context);
        int cancelId;
        // A caller-supplied id is registered with put, otherwise add chooses one. Either way, the
        // int returned is the one cancelAnimation later accepts and the one the listener removes
        // on end.
        if (callId != null) {
            cancelId = helper.put(callId.toInt(), anim);
        } else {
            cancelId = helper.add(anim);
        }
        KeyframeListener l = new KeyframeListener(keyframes, context, id.toString(), finishCallback, exp, cancelId);
        anim.setDuration(duration);
        anim.setInterpolator(i);
        anim.addUpdateListener(l);
        anim.addListener(l);
        anim.start();
        OpDispatcher.pushLong(cancelId, exp);
    }

    /**
     * Arguments are the target id, a start map, an end map, a duration in ms, a four-number curve
     * [x0, y0, x1, y1], a finish callback and an optional caller-chosen id. An empty target id
     * pushes 0 rather than undefined.
     */
    public static void animateWithCurve(ExpressionContext exp, LegoContext context) {
        JsValue id = OpDispatcher.getArg(0, exp);
        JsValue start = OpDispatcher.getArg(1, exp);
        JsValue end = OpDispatcher.getArg(2, exp);
        JsValue timeLen = OpDispatcher.getArg(3, exp);
        JsValue transform = OpDispatcher.getArg(4, exp);
        JsValue finishCallback = JsValue.duplicate(OpDispatcher.getArg(5, exp));
        JsValue callId = null;
        if (OpDispatcher.getArgCount(exp) > 6) {
            callId = OpDispatcher.getArg(6, exp);
        }
        long duration = timeLen.toLong();
        // The curve array is read before the empty-id check, so it must hold four numbers even
        // when nothing will animate.
        float x0 = (float) ((JsValue) transform.arrayPart[0]).toDouble();
        float y0 = (float) ((JsValue) transform.arrayPart[1]).toDouble();
        float x1 = (float) ((JsValue) transform.arrayPart[2]).toDouble();
        float y1 = (float) ((JsValue) transform.arrayPart[3]).toDouble();
        CubicBezierInterpolator i = new CubicBezierInterpolator(x0, y0, x1, y1);
        String id_str = id.getStringValue();
        if (TextUtils.isEmpty(id_str)) {
            OpDispatcher.pushLong(0, exp);
            return;
        }
        ValueAnimator anim = ValueAnimator.ofFloat(0.f, 1.f);
        AnimatorManager helper = context.getScrollHelper();
        int cancelId;
        helper.overrideDurationScale(anim, context);
        if (callId != null) {
            cancelId = helper.put(callId.toInt(), anim);
        } else {
            cancelId = helper.add(anim);
        }
        BezierListener l = new BezierListener(cancelId, context, i, id_str, JsValue.toHashMap(start), JsValue.toHashMap(end), finishCallback);
        // The animator's own value follows this curve, but BezierListener computes progress from
        // wall-clock time and applies the same interpolator itself. The duration set below drops
        // 16 ms only when it exceeds 16, so 300 becomes 284 while 16 and 10 stay unchanged.
        anim.setInterpolator(i);
        // shorten by 16 ms when the duration is long enough
        anim.setDuration(duration > 16 ? duration - 16 : duration);
        anim.addUpdateListener(l);
        anim.addListener(l);
        anim.start();
        OpDispatcher.pushLong(cancelId, exp);
    }

    /**
     * A null context pushes undefined. Otherwise the result of AnimatorManager.cancel for the
     * given id is pushed as a long.
     */
    public static void cancelAnimation(ExpressionContext exp, LegoContext context) {
        if (context == null) {
            OpDispatcher.pushUndefined(exp);
            return;
        }
        JsValue cancelId = OpDispatcher.getArg(0, exp);
        AnimatorManager helper = context.getScrollHelper();
        OpDispatcher.pushLong(helper.cancel(cancelId.toInt()), exp);
    }


    /**
     * Drives animateWithCurve. Progress is elapsed real time since start divided by the animator's
     * duration, shaped by the curve, and used to interpolate the start map toward the end map on
     * every frame. The cancelled and ended flags let the finish callback run at most once, and
     * never after an external cancel.
     */
    private static class BezierListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        private long startTime = -1;
        /**
         * The context is held weakly. Once it has been collected, updates and the end handler only
         * log and return.
         */
        WeakReference<LegoContext> contextRef;
        private final JsValue callback;
        private final Interpolator interpolator;
        private final String targetId;
        private final Map<JsValue, JsValue> startValues;
        private final Map<JsValue, JsValue> endValues;
        private boolean cancelled = false;
        private boolean ended = false;
        private final int animationId;

        public BezierListener(int animationId, LegoContext context, Interpolator interpolator, String targetId, Map<JsValue, JsValue> startValues, Map<JsValue, JsValue> endValues, JsValue finishCallback) {
            this.animationId = animationId;
            contextRef = new WeakReference<>(context);
            this.interpolator = interpolator;
            callback = finishCallback;
            this.targetId = targetId;
            this.startValues = startValues;
            this.endValues = endValues;
            // The clock is set here and set again in onAnimationStart, so progress counts from the
            // actual start.
            startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            LegoContext context = contextRef.get();
            if (context == null) {
                LegoLog.info("LegoV8.animate", "LegoAnimationListenerM2.onAnimationUpdate: legoContext gc");
                return;
            }
            // Example: with a 284 ms duration and 142 ms elapsed, fraction is 0.5. A zero duration
            // leaves fraction at 0, so the self-ending branch below never fires.
            long now = SystemClock.elapsedRealtime();
            float fraction = 0f;
            float elapsed = now - startTime;
            if (animation.getDuration() > 0) {
                fraction = elapsed / animation.getDuration(); // current progress 0 ~ 1
            }
            BaseComponent v = context.getPage(targetId);
            if (v != null) {
                // The fraction is capped at 1 before the curve so that a late frame lands exactly
                // on the end values. The uncapped fraction is still used for the end check below.
                HashMap<JsValue, JsValue> map = PropertyEvaluator.evaluateNestedMap(interpolator.getInterpolation(Math.min(fraction, 1)), startValues, endValues);
                // The array is sized at twice the entry count because keys and values alternate,
                // e.g. two properties give [k1, v1, k2, v2].
                JsValue scriptValue = JsValue.newPresizedArray(map.entrySet().size() * 2);
                for (Map.Entry<JsValue, JsValue> entry : map.entrySet()) {
                    scriptValue.appendFast(entry.getKey());
                    scriptValue.appendFast(entry.getValue());
                }
                // In the deprecated mode the flat array goes through a StyleState first; otherwise
                // it is merged as a parser node.
                if (context.isDeprecatedMergeAttr()) {
                    StyleState styleState = new StyleState(context, true);
                    styleState.applyScriptValue(scriptValue, context);
                    v.mergeAttribute(styleState);
                } else {
                    v.mergeAttribute(scriptValue.toParserNode(), context);
                }
            }

            // Once wall time reaches the duration, the listener ends itself first, which sets
            // ended and runs the callback, and only then cancels. The cancel and end callbacks
            // that follow are blocked by the flags.
            if (fraction >= 1) {
                onAnimationEnd(animation);
                animation.cancel();
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            this.startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            if (!cancelled && !ended) {
                LegoContext context = contextRef.get();
                if (context == null) {
                    LegoLog.info("LegoV8.animate", "LegoAnimationListenerM2.onAnimationEnd: legoContext gc");
                    return;
                }
                try {
                    ended = true;
                    context.getScrollHelper().remove(animationId);
                    context.getScriptEngine().invokeValue(callback, new JsValue[0]);
                } catch (Exception e) {
                    context.getLogger().error("LegoV8.animate", "execute bezier animate onEnd error", e);
                }
            }
        }

        /**
         * Android calls onAnimationCancel before onAnimationEnd when an animator is cancelled.
         * Setting the flag here makes a cancelled animation skip the finish callback.
         */
        @Override
        public void onAnimationCancel(Animator animation) {
            cancelled = true;
        }
    }

    /**
     * Arguments are mass, stiffness, damping, initial velocity and a time x. It pushes the
     * spring's value at x, and x is not clamped.
     */
    public static void spring(ExpressionContext exp, LegoContext context) {
        float mass = (float) OpDispatcher.getArg(0, exp).toDouble();
        float stiffness = (float) OpDispatcher.getArg(1, exp).toDouble();
        float damping = (float) OpDispatcher.getArg(2, exp).toDouble();
        float velocity = (float) OpDispatcher.getArg(3, exp).toDouble();
        float x = (float) OpDispatcher.getArg(4, exp).toDouble();
        SpringInterpolator interpolator = new SpringInterpolator(mass, stiffness, damping, velocity);
        OpDispatcher.pushDouble(interpolator.valueAt(x), exp);

    }

    /**
     * Drives animate. Keyframes are parsed once, then grouped and ordered by zOrder from highest
     * to lowest. Each frame turns every group into one transform point (a matrix plus the centre
     * of the group's last keyframe). It then merges those points, and an angle taken from zOrder 0
     * keyframes, into the target component. The context is held strongly, and the end handler
     * removes the animator and invokes the callback through the captured ExpressionContext.
     */
    public static class KeyframeListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        private long startTime = -1;
        private JsValue keyframeTree;
        private LegoContext context;
        private String targetId;
        private JsValue callback;
        private List<List<Keyframe>> keyframes = new ArrayList<>();
        private ExpressionContext jsContext;
        private int animationId;

        public KeyframeListener(JsValue keyframeTree,
                                LegoContext context,
                                String targetId,
                                JsValue callback,
                                ExpressionContext jsContext,
                                int animationId) {
            this.keyframeTree = keyframeTree;
            this.context = context;
            this.targetId = targetId;
            this.callback = callback;
            this.jsContext = jsContext;
            this.animationId = animationId;
            buildKeyframes();
        }

        /**
         * Each entry must be an array of ten: delay, duration, start map, end map, a four-number
         * curve, width, height, x, y and zOrder. The centre is derived, e.g. x 10 with width 40
         * gives centerX 30. A null tree leaves the group list empty.
         */
        private void buildKeyframes() {
            if (keyframeTree == null) {
                return;
            }
            Map<Integer, List<Keyframe>> zIndexKeyframe = new HashMap<>();

            for (int i = 0; i < keyframeTree.arraySize; i++) {
                JsValue kfData = (JsValue) keyframeTree.arrayPart[i];
                Keyframe keyframe = new Keyframe();
                keyframe.delay = ((JsValue) kfData.arrayPart[0]).toDouble();
                keyframe.duration = ((JsValue) kfData.arrayPart[1]).toLong();
                keyframe.startValues = ((JsValue) kfData.arrayPart[2]).stringKeyedMap();
                keyframe.endValues = ((JsValue) kfData.arrayPart[3]).stringKeyedMap();
                JsValue curve = (JsValue) kfData.arrayPart[4];
                float x0 = (float) ((JsValue) curve.arrayPart[0]).toDouble();
                float y0 = (float) ((JsValue) curve.arrayPart[1]).toDouble();
                float x1 = (float) ((JsValue) curve.arrayPart[2]).toDouble();
                float y1 = (float) ((JsValue) curve.arrayPart[3]).toDouble();
                keyframe.interpolator = new CubicBezierInterpolator(x0, y0, x1, y1);
                keyframe.width = ((JsValue) kfData.arrayPart[5]).toDouble();
                keyframe.height = ((JsValue) kfData.arrayPart[6]).toDouble();
                keyframe.x = ((JsValue) kfData.arrayPart[7]).toDouble();
                keyframe.y = ((JsValue) kfData.arrayPart[8]).toDouble();
                keyframe.centerX = keyframe.x + keyframe.width / 2.0;
                keyframe.centerY = keyframe.y + keyframe.height / 2.0;
                keyframe.zOrder = ((JsValue) kfData.arrayPart[9]).toInt();
                int zOrder = keyframe.zOrder;
                // Keyframes sharing a zOrder go into one list, in their order in the tree.
                List<Keyframe> zOrderKeyframe = (List<Keyframe>) NullSafeOps.mapGet(zIndexKeyframe, zOrder);
                if (zOrderKeyframe == null) {
                    zOrderKeyframe = new ArrayList<>();
                    NullSafeOps.mapPut(zIndexKeyframe, zOrder, zOrderKeyframe);
                }
                zOrderKeyframe.add(keyframe);
            }
            Set<Integer> keyframesKeys = zIndexKeyframe.keySet();
            List<Integer> orderList = new ArrayList<>(keyframesKeys);
            // Sorting and then reversing yields descending order, so zOrders {0, 2, 1} become
            // groups [2, 1, 0].
            Collections.sort(orderList);
            Collections.reverse(orderList);
            for (int i = 0; i < NullSafeOps.listSize(orderList); i++) {
                List<Keyframe> list = (List<Keyframe>) NullSafeOps.mapGet(zIndexKeyframe, NullSafeOps.listGet(orderList, i));
                keyframes.add(list);
            }
        }

        /**
         * There is no cancel guard here. Because Android follows a cancel with onAnimationEnd, the
         * callback also runs when the animator is cancelled through the manager.
         */
        @Override
        public void onAnimationEnd(Animator animation) {
            try {
                context.getScrollHelper().remove(animationId);
                jsContext.invokeJs(callback, new ArrayList<JsValue>());
            } catch (Exception e) {
                context.getLogger().error("LegoV8.animate", "execute bezier animate onEnd error", e);
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            this.startTime = SystemClock.elapsedRealtime();
        }

        /**
         * Plain holder filled by buildKeyframes. centerX and centerY are derived from x, y, width
         * and height instead of being read from the tree.
         */
        static class Keyframe {
            double delay;
            long duration;
            Map<JsValue, JsValue> startValues;
            Map<JsValue, JsValue> endValues;
            Interpolator interpolator;
            double width;
            double height;
            double x;
            double y;
            double centerX;
            double centerY;
            int zOrder;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            BaseComponent view = context.getPage(targetId);
            List<TransformCalculator.TransformPoint> transformPoints = new ArrayList<>();
            float angle = 1.0f;
            boolean hasAngle = false;

            // With no target component, nothing is computed. An empty point map is still built
            // below, but it is merged only when the component exists.
            if (keyframes != null && view != null) {
                for (int i = 0; i < NullSafeOps.listSize(keyframes); i++) {
                    List<Keyframe> keyframeList = NullSafeOps.listGet(keyframes, i);
                    List<HashMap<JsValue, JsValue>> results = new ArrayList<>();
                    // This returns from the whole update, so one empty group cancels the merge for
                    // this frame. Groups from buildKeyframes always hold at least one keyframe.
                    if (keyframeList == null || NullSafeOps.listSize(keyframeList) == 0) {
                        return;
                    }
                    // These are overwritten for each keyframe, so the group's last keyframe
                    // decides the transform origin and the point's centre.
                    double originX = 0.0;
                    double originY = 0.0;
                    double centerX = 0.0;
                    double centerY = 0.0;

                    for (int j = 0; j < NullSafeOps.listSize(keyframeList); j++) {
                        Keyframe keyframe = NullSafeOps.listGet(keyframeList, j);

                        centerX = keyframe.centerX;
                        centerY = keyframe.centerY;
                        originX = keyframe.width;
                        originY = keyframe.height;
                        double playTime = animation.getCurrentPlayTime();
                        // Delay is added as a fraction, not as milliseconds. Example: delay 0.25,
                        // play time 150 and duration 300 give 0.75, and anything above 1 is
                        // capped. A zero duration makes the quotient infinite, which caps to 1,
                        // except at play time 0, where 0/0 is NaN.
                        float fraction = Math.min((float) (keyframe.delay + playTime / keyframe.duration), 1.0f);
                        float progress = keyframe.interpolator.getInterpolation(fraction);
                        HashMap<JsValue, JsValue> map = PropertyEvaluator.evaluateMap(progress, keyframe.startValues, keyframe.endValues);
                        results.add(map);
                        // Only zOrder 0 keyframes supply the angle, read from property key 15. If
                        // several match, the last one wins.
                        if (keyframe.zOrder == 0) {
                            for (Map.Entry<JsValue, JsValue> entry : map.entrySet()) {
                                if (entry.getKey().toInt() == 15) {
                                    angle = (float) (entry.getValue().toDouble());
                                    hasAngle = true;
                                }
                            }
                        }
                    }


                    // Every keyframe map in the group feeds one matrix, built about half the width
                    // and half the height.
                    double[] matrix = TransformCalculator.buildTransform(results, originX / 2.0, originY / 2.0);
                    TransformCalculator.TransformPoint transformPoint = new TransformCalculator.TransformPoint();
                    transformPoint.matrix = matrix;

                    transformPoint.x = centerX;
                    transformPoint.y = centerY;
                    transformPoints.add(transformPoint);
                }
            }

            // attribute key 84 carries the transform points, key 15 the angle
            Parser.Node matrixValue = Parser.Node.newMapNode(TransformCalculator.toNodeMap(transformPoints));
            HashMap<Parser.Node, Parser.Node> map = new HashMap<>();
            NullSafeOps.hashMapPut(map, new Parser.Node(84L), matrixValue);
            // The angle is sent only when a zOrder 0 keyframe produced key 15; the default of 1.0
            // is never sent on its own.
            if (hasAngle) {
                NullSafeOps.hashMapPut(map, new Parser.Node(15L), new Parser.Node(angle));
            }
            if (view != null) {
                view.mergeAttribute(Parser.Node.newMapNode(map), context);
            }
        }
    }


    /**
     * Cubic bezier timing function with control points (x0, y0) and (x1, y1).
     */
    public static class CubicBezierInterpolator implements Interpolator {
        /**
         * The coefficients give x(u) = ((a*u + b)*u + c)*u, and likewise for y, with c = 3*p0, b =
         * 3*(p1 - p0) - c and a = 1 - c - b, so that x(0) = 0 and x(1) = 1. Example: x0 0.42 and
         * x1 0.58 give c 1.26, b -0.78 and a 0.52.
         */
        private double cxCoefficient;
        private double bxCoefficient;
        private double axCoefficient;
        private double cyCoefficient;
        private double byCoefficient;
        private double ayCoefficient;

        CubicBezierInterpolator(double x0, double y0, double x1, double y1) {
            this.cxCoefficient = 3.0 * x0;
            this.bxCoefficient = 3.0 * (x1 - x0) - cxCoefficient;
            this.axCoefficient = 1.0 - cxCoefficient - bxCoefficient;

            this.cyCoefficient = 3.0 * y0;
            this.byCoefficient = 3.0 * (y1 - y0) - cyCoefficient;
            this.ayCoefficient = 1.0 - cyCoefficient - byCoefficient;

        }

        /**
         * The curve's x at parameter u, in Horner form.
         */
        double sampleX(double u) {
            return ((axCoefficient * u + bxCoefficient) * u + cxCoefficient) * u;
        }

        double sampleY(double u) {
            return ((ayCoefficient * u + byCoefficient) * u + cyCoefficient) * u;
        }

        /**
         * Derivative of sampleX, 3a*u^2 + 2b*u + c, which Newton's method divides by.
         */
        double slopeX(double u) {
            return (3.0 * axCoefficient * u + 2.0 * bxCoefficient) * u + cxCoefficient;
        }

        /**
         * First tries up to eight Newton steps starting from u = x, returning as soon as x(u) is
         * within epsilon. A near-zero slope ends the Newton phase early. Bisection over [0, 1]
         * then restarts from x itself, not from the last Newton guess.
         */
        double solveT(double x, double epsilon) {

            double u = x;
            for (int i = 0; i < 8; i++) {
                double currentX = sampleX(u) - x;
                if (Math.abs(currentX) < epsilon) {
                    return u;
                }
                double currentSlope = slopeX(u);
                if (Math.abs(currentSlope) < 1e-6) {
                    break;
                }
                u -= currentX / currentSlope;
            }
            double left = 0.0;
            double right = 1.0;
            double out = x;
            {
                // In the bisection phase, a target outside [0, 1] returns the nearer bound as the
                // parameter.
                if (x < left) {
                    return left;
                }
                if (x > right) {
                    return right;
                }
                // Halving relies on x(u) rising across [0, 1]. The loop ends on an epsilon match,
                // or when left and right meet in floating point.
                while (left < right) {
                    double sampleX = sampleX(out);
                    if (Math.abs(sampleX - x) < epsilon) {
                        return out;
                    }
                    if (x > sampleX) {
                        left = out;
                    } else {
                        right = out;
                    }
                    out = left + ((right - left) * 0.5);
                }
                return out;
            }
        }

        /**
         * Example: for control points 0.42, 0, 0.58, 1, x = 0.5 gives x(0.5) = 0.5 on the first
         * check, so u = 0.5 and y = 0.5.
         */
        double solveY(double x) {
            return sampleY(solveT(x, 1e-6));
        }

        /**
         * The input is not clamped here; both listeners cap their fraction at 1 before calling.
         */
        @Override
        public float getInterpolation(float input) {
            float x = input;
            float y = (float) solveY(x);
            return y;
        }
    }


    /**
     * Returns 1 minus a spring displacement that starts at 1. Below a damping ratio of 1 the
     * motion oscillates; at or above 1 the other form is used, with exp(-omega*t). Example: mass
     * 1, stiffness 100 and damping 10 give omega 10, ratio 0.5 and dampedOmega about 8.66. With
     * zero velocity, sinCoefficient is about 0.577.
     */
    public static class SpringInterpolator {
        private final double omega;
        private final double dampingRatio;
        private final double dampedOmega;
        private final double cosCoefficient;
        private final double sinCoefficient;

        public SpringInterpolator(float mass,
                                  float stiffness,
                                  float damping,
                                  float velocity) {
            omega = Math.sqrt(stiffness / mass);
            dampingRatio = damping / (2.0 * Math.sqrt(stiffness * mass));
            if (dampingRatio < 1.0) {
                dampedOmega = omega * Math.sqrt(1 - dampingRatio * dampingRatio);
                cosCoefficient = 1.0;
                sinCoefficient = (dampingRatio * omega + -velocity) / dampedOmega;
            } else {
                dampedOmega = 0.0;
                cosCoefficient = 1.0;
                sinCoefficient = -velocity + omega;
            }
        }

        /**
         * At time 0 both branches give 1 - 1 = 0, and the value tends to 1 as time grows. Time is
         * in whatever unit the caller passes.
         */
        public double valueAt(double time) {
            return 1.0 - (dampingRatio < 1.0
                    ? Math.exp(-time * dampingRatio * omega) * (cosCoefficient * Math.cos(dampedOmega * time) + sinCoefficient * Math.sin(dampedOmega * time))
                    : (cosCoefficient + sinCoefficient * time) * Math.exp(-time * omega));
        }
    }

    /**
     * Arguments are a start map, an end map and a progress value, which is not clamped. The
     * interpolated map comes back as a flat [key, value, ...] array created with the prototype
     * from exp.
     */
    public static void entriesToArray(ExpressionContext exp, LegoContext context) {
        JsValue startValues = OpDispatcher.getArg(0, exp);
        JsValue endValues = OpDispatcher.getArg(1, exp);
        JsValue progress = OpDispatcher.getArg(2, exp);
        HashMap<JsValue, JsValue> map = PropertyEvaluator.evaluateNestedMap((float) progress.toDouble(), JsValue.toHashMap(startValues), JsValue.toHashMap(endValues));
        JsValue stringKeys = JsValue.newPresizedArrayWithPrototype(map.entrySet().size() * 2, exp);
        for (Map.Entry<JsValue, JsValue> entry : map.entrySet()) {
            stringKeys.appendFast(entry.getKey());
            stringKeys.appendFast(entry.getValue());
        }
        OpDispatcher.pushValue(stringKeys, exp);
    }
}
