/*
 * Exposes static functions to the VM for cubic-Bezier and spring timing curves, style value
 * interpolation, and ValueAnimator-driven animations of page components. Each animate function
 * builds a 0-to-1 ValueAnimator and registers it with the context's AnimatorManager, obtained from
 * getScrollHelper, under a caller-given or newly assigned id. It then attaches a listener; the
 * listeners defined here look the component up by key on each frame, interpolate start and end
 * style maps, and merge the result into the component. The returned id is the handle that
 * cancelAnimation hands back to the same manager. Keyframe animations group keyframes by zIndex
 * into tracks and fold each track's nested key-84 values into a 4x4 matrix through
 * buildTransformMatrix.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.el.v8.regexp.ErrorFactory;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.animation2.PropertyEvaluator;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.context.AnimatorManager;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.matrix.MatrixUtil;
import com.valdanor.pinduoduo.lego.v8.matrix.TransformCalculator;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;

public class BezierAnimations {

    /**
     * Arguments: (float x1, float y1, float x2, float y2, float progress): float
     */
    public static VMTValue cubicBezier(VMState vmState, VMTValue[] parameter) {
        // With fewer than five arguments nothing is evaluated; a warning is logged and 0.0 is
        // returned.
        int length = parameter.length;
        if (length < 5) {
            LegoLog.warn("LegoTimingFunction", "cubicBezier function receive arguments length = " + length + ". Not support!");
            return VMTValue.fromDouble(vmState, 0.0);
        }
        BezierInterpolator interpolator = new BezierInterpolator(parameter[0].asDouble(), parameter[1].asDouble(), parameter[2].asDouble(), parameter[3].asDouble());
        // The progress is clamped to [0, 1] before solving, so 1.4 is evaluated as 1 and -0.2 as
        // 0. For control points (0, 0, 1, 1) and progress 0.5, the solver finds t = 0.5
        // immediately and returns 0.5.
        return VMTValue.fromDouble(vmState, interpolator.solveCurve(clamp(parameter[4].asDouble())));
    }

    /**
     * Arguments: (String key, value[] startValue, value[] endValues, int duration, float[] bezier,
     * JSFunction function, [int id]). Start and end values are converted to resolved int-keyed
     * maps up front and animated by BezierListener. The return value is the animator id, or 0 when
     * the key is empty.
     */
    public static VMTValue animateBezier(VMState vmState, VMTValue[] parameter) {
        VMTValue key = parameter[0];
        VMTValue startValue = parameter[1];
        VMTValue endValue = parameter[2];
        VMTValue durationValue = parameter[3];
        VMTValue controlValues = parameter[4];
        // The sixth argument is read unconditionally, so callers must pass at least six parameters
        // even when there is no end callback.
        JSFunction endCallback = parameter[5].getJSFunction(vmState);
        VMTValue animId = null;
        // An optional seventh argument picks the animator id. Without it, the manager assigns one
        // through add.
        if (parameter.length > 6) {
            animId = parameter[6];
        }

        long duration = durationValue.asLong();
        // The bezier argument must hold at least four numbers, read in the order x1, y1, x2, y2.
        float control1x = (float) controlValues.getArray(vmState)[0].asDouble();
        float control1y = (float) controlValues.getArray(vmState)[1].asDouble();
        float control2x = (float) controlValues.getArray(vmState)[2].asDouble();
        float control2y = (float) controlValues.getArray(vmState)[3].asDouble();
        BezierInterpolator interpolator = new BezierInterpolator(control1x, control1y, control2x, control2y);
        String keyStr = key.asString();
        // An empty key creates no animator. The callback handle is released at once, since no
        // listener will ever own it, and 0 is returned.
        if (TextUtils.isEmpty(keyStr)) {
            if (endCallback != null) {
                endCallback.release(vmState);
            }
            return VMTValue.fromInt(vmState, 0);
        }
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);

        AnimatorManager animatorController = vmState.getContext().getScrollHelper();
        // put registers the animator under the caller's id, and add lets the manager choose one.
        // Either way, the id returned here is the one the listener later removes and the one the
        // VM later cancels by.
        int id = animId != null ? animatorController.put(animId.asInt(), valueAnimator) : animatorController.add(valueAnimator);

        // The listener receives the resolved maps rather than the raw VM values. It also takes
        // over the end callback, which it releases when the animation ends or is cancelled.
        BezierListener animationListener = new BezierListener(
                vmState,
                id,
                interpolator,
                keyStr,
                ValueConverter.toResolvedMap(vmState, startValue.getArray(vmState)),
                ValueConverter.toResolvedMap(vmState, endValue.getArray(vmState)),
                endCallback
        );
        valueAnimator.setInterpolator(interpolator);
        // Durations above 16 ms are shortened by 16. For example, 300 becomes 284, while 10 stays
        // 10.
        valueAnimator.setDuration(duration > 16 ? duration - 16 : duration);
        // The same object is registered for frame updates and for lifecycle events, because its
        // end and cancel handling depend on flags set during updates.
        valueAnimator.addUpdateListener(animationListener);
        valueAnimator.addListener(animationListener);
        valueAnimator.start();
        return VMTValue.fromInt(vmState, id);
    }

    /**
     * Arguments: (String key, value[] startValue, value[] endValues, int duration, float[] bezier, JSFunction function, [int id])
     *
     * @return int
     */
    public static VMTValue animateBezierValues(VMState vmState, VMTValue[] parameter) {
        VMTValue key = parameter[0];
        VMTValue startValue = parameter[1];
        VMTValue endValue = parameter[2];
        VMTValue durationValue = parameter[3];
        VMTValue controlValues = parameter[4];
        JSFunction endCallback = parameter[5].getJSFunction(vmState);
        VMTValue animId = null;
        if (parameter.length > 6) {
            animId = parameter[6];
        }
        long duration = durationValue.asLong();
        float control1x = (float) controlValues.getArray(vmState)[0].asDouble();
        float control1y = (float) controlValues.getArray(vmState)[1].asDouble();
        float control2x = (float) controlValues.getArray(vmState)[2].asDouble();
        float control2y = (float) controlValues.getArray(vmState)[3].asDouble();
        BezierInterpolator interpolator = new BezierInterpolator(control1x, control1y, control2x, control2y);
        String keyStr = key.asString();
        if (TextUtils.isEmpty(keyStr)) {
            if (endCallback != null) {
                endCallback.release(vmState);
            }
            return VMTValue.fromInt(vmState, 0);
        }
        // Apart from the listener, the setup matches animateBezier. Here the raw start and end
        // values go to BezierAnimationListener instead of being converted into resolved maps
        // first.
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);

        AnimatorManager animatorController = vmState.getContext().getScrollHelper();
        int id = animId != null ? animatorController.put(animId.asInt(), valueAnimator) : animatorController.add(valueAnimator);


        BezierAnimationListener animationListener = new BezierAnimationListener(
                vmState,
                id,
                interpolator,
                keyStr,
                startValue,
                endValue,
                endCallback
        );
        valueAnimator.setInterpolator(interpolator);
        // The same 16 ms shortening applies: 300 becomes 284, and anything up to 16 is kept as is.
        valueAnimator.setDuration(duration > 16 ? duration - 16 : duration);
        valueAnimator.addUpdateListener(animationListener);
        valueAnimator.addListener(animationListener);
        valueAnimator.start();
        return VMTValue.fromInt(vmState, id);
    }

    /**
     * Arguments: (int id)
     *
     * @return int
     */
    public static VMTValue cancelAnimation(VMState vmState, VMTValue[] parameter) {
        VMTValue value = parameter[0];
        AnimatorManager controller = vmState.getContext().getScrollHelper();
        // The manager's result for that id is returned to the VM unchanged.
        int cancel = controller.cancel(value.asInt());
        return VMTValue.fromInt(vmState, cancel);
    }

    /**
     * Arguments: (value[] startValues, value[] endValues, float progress): value[]
     *
     * @return value[]
     */
    public static VMTValue interpolateValues(VMState vmState, VMTValue[] parameter) {
        VMTValue startValues = parameter[0];
        VMTValue endValues = parameter[1];
        float progress = (float) parameter[2].asDouble();

        // Both value lists go through ValueConverter.toIntKeyMap, so the interpolation runs on
        // int-keyed maps. Maps of different sizes make interpolateIntMaps throw.
        Map<Integer, VMTValue> startValueMap = ValueConverter.toIntKeyMap(startValues.getArray(vmState));
        Map<Integer, VMTValue> endValueMap = ValueConverter.toIntKeyMap(endValues.getArray(vmState));
        Map<Integer, VMTValue> interpolate = interpolateIntMaps(vmState, progress, startValueMap, endValueMap);

        // The result is flattened into alternating key and value slots, so two interpolated
        // entries give a four-element array [k0, v0, k1, v1]. HashMap iteration decides the pair
        // order.
        VMTValue[] array = new VMTValue[interpolate.entrySet().size() * 2];
        int count = 0;
        for (Map.Entry<Integer, VMTValue> interpolateEntry : interpolate.entrySet()) {
            array[count] = VMTValue.fromInt(vmState, interpolateEntry.getKey());
            array[count + 1] = interpolateEntry.getValue();
            count += 2;
        }
        return VMTValue.fromArray(vmState, array);
    }

    /**
     * Arguments: (float mass, float stiffness, float damping, float velocity, float progress): float
     *
     * @return float
     */
    public static VMTValue springInterpolate(VMState vmState, VMTValue[] parameter) {
        float mass = (float) parameter[0].asDouble();
        float k = (float) parameter[1].asDouble();
        float damping = (float) parameter[2].asDouble();
        float velocity = (float) parameter[3].asDouble();
        // The progress is passed straight to SpringFunction.value as its time variable t. It is
        // not clamped, so values above 1 keep following the spring curve toward 1.
        float progress = (float) parameter[4].asDouble();

        SpringFunction springFunction = new SpringFunction(mass, k, damping, velocity);
        return VMTValue.fromDouble(vmState, springFunction.value(progress));
    }

    /**
     * Arguments: (String key, int duration, JSFunction function, value[] keyframes, [int id])
     *
     * @return int
     */
    public static VMTValue animateKeyframes(VMState vmState, VMTValue[] parameter) {
        LegoContext legoContext = vmState.getContext();
        // When the context uses the deprecated merge path, error 151501 is reported, but the
        // animation is still built and started.
        if (legoContext.isDeprecatedMergeAttr()) {
            legoContext.getErrorHandler().report(legoContext, legoContext.getContext(), 151501, "__bezier.animate2 cm2\u65e0\u5b9e\u73b0");
        }
        VMTValue key = parameter[0];
        VMTValue durationValue = parameter[1];
        VMTValue callbackValue = parameter[2];
        VMTValue keyframes = parameter[3];
        VMTValue animId = null;
        if (parameter.length > 4) {
            animId = parameter[4];
        }
        // An empty key returns undefined, where the Bezier variants return 0. No animator is
        // created in this case.
        if (TextUtils.isEmpty(key.asString())) {
            return VMTValue.undefined(vmState);
        }
        // The animator itself advances linearly. Each keyframe then applies its own Bezier curve
        // to its own progress inside KeyframeListener.
        LinearInterpolator interpolator = new LinearInterpolator();
        long duration = durationValue.asLong();
        ValueAnimator valueAnimator = ValueAnimator.ofFloat(0, 1);

        AnimatorManager animatorController = vmState.getContext().getScrollHelper();
        int id;
        if (animId != null) {
            id = animatorController.put(animId.asInt(), valueAnimator);
        } else {
            id = animatorController.add(valueAnimator);
        }

        // The keyframes are parsed into zIndex tracks in the listener's constructor, before the
        // animator starts.
        KeyframeListener animationListener = new KeyframeListener(
                vmState,
                keyframes.getArray(vmState),
                key.toString(),
                callbackValue.getJSFunction(vmState),
                id
        );
        valueAnimator.setDuration(duration);
        valueAnimator.setInterpolator(interpolator);
        valueAnimator.addUpdateListener(animationListener);
        valueAnimator.addListener(animationListener);
        valueAnimator.start();
        return VMTValue.fromInt(vmState, id);
    }


    ///////////////////////////////////// keyFrame Animate ///////////////////////

    public static class KeyframeListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        private long startTime = -1;
        /**
         * Holds one list of keyframes per distinct zIndex, ordered by descending zIndex. Within a
         * list, the keyframes keep their input order.
         */
        private List<List<Keyframe>> keyframeTracks = new ArrayList<>();
        private VMState vmState;
        private String animationKey;
        private JSFunction endCallback;
        /**
         * Holds the animator id from the manager, which onAnimationEnd removes from the manager.
         */
        private int viewId;


        /**
         * Holds one keyframe parsed from the VM array: its timing, its Bezier curve, its start and
         * end style maps, and the rectangle whose centre becomes the transform point.
         */
        static class Keyframe {
            double width;
            double height;
            double x;
            double y;
            double centerX;
            double centerY;
            double delay;
            long duration;
            int zIndex;
            Interpolator interpolator;
            Map<String, VMTValue> startValues;
            Map<String, VMTValue> endValues;
        }

        /**
         * The VM state is held strongly here, unlike BezierListener's weak reference.
         */
        public KeyframeListener(VMState vmState, VMTValue[] keyframes, String key, JSFunction endCallback, int id) {
            this.vmState = vmState;
            this.animationKey = key;
            this.endCallback = endCallback;
            this.viewId = id;
            parseKeyframes(keyframes);
        }

        /**
         * 把 keyframe 数组按照 zindex 分成若干个数组
         * 不同的 zindex 状态独立，同一个 zindex 内的属性共享
         */
        private void parseKeyframes(VMTValue[] keyframes) {
            // A null array leaves keyframeTracks empty, so each update merges an empty transform
            // list.
            if (keyframes == null) {
                return;
            }

            // key 是zindex，value 是 ArrayList<Keyframe>
            Map<Integer, List<Keyframe>> zIndexMap = new HashMap<>();

            //parse each keyframe, group by zIndex
            for (int i = 0; i < keyframes.length; i++) {
                VMTValue keyframe = keyframes[i];
                Keyframe f = new Keyframe();
                // The expected layout is [delay, duration, startMap, endMap, bezier[4], width,
                // height, x, y, zIndex]. A shorter array throws while parsing.
                VMTValue[] array = keyframe.getArray(vmState);
                f.delay = array[0].asDouble();
                f.duration = array[1].asLong();
                f.startValues = array[2].getMapWithFlag(vmState, true);
                f.endValues = array[3].getMapWithFlag(vmState, true);

                VMTValue[] curveValues = array[4].getArray(vmState);
                float control1x = (float) curveValues[0].asDouble();
                float control1y = (float) curveValues[1].asDouble();
                float control2x = (float) curveValues[2].asDouble();
                float control2y = (float) curveValues[3].asDouble();
                f.interpolator = new BezierAnimations.BezierInterpolator(control1x, control1y, control2x, control2y);

                f.width = array[5].asDouble();
                f.height = array[6].asDouble();
                f.x = array[7].asDouble();
                f.y = array[8].asDouble();
                // The centre is the middle of the rectangle. For example, x = 10 and width = 40
                // give centerX = 30.
                f.centerX = f.x + f.width / 2.0;
                f.centerY = f.y + f.height / 2.0;
                f.zIndex = array[9].asInt();

                int index = f.zIndex;

                List<Keyframe> keyframesOfIndex = zIndexMap.get(index);
                if (keyframesOfIndex == null) {
                    keyframesOfIndex = new ArrayList<>();
                    zIndexMap.put(index, keyframesOfIndex);
                }
                keyframesOfIndex.add(f);
            }

            // The zIndex keys are sorted ascending and then reversed, so zIndexes {0, 2, 1} become
            // the tracks 2, 1, 0.
            Set<Integer> indexSet = zIndexMap.keySet();
            List<Integer> items = new ArrayList<>(indexSet);
            Collections.sort(items);
            Collections.reverse(items);

            for (int i = 0; i < items.size(); i++) {
                List<Keyframe> keyframeList = zIndexMap.get(items.get(i));
                keyframeTracks.add(keyframeList);
            }
        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // Because the early return sits inside the try, the finally release also runs when the
            // VM has been released.
            try {
                if (vmState == null || vmState.released()) {
                    LegoLog.info("LegoV8.CM2.animate", "LegoAnimationListener2M2.onAnimationEnd: vm release");
                    return;
                }
                // Exceptions from removal or the callback are caught and logged so the finally block
                // still runs.
                vmState.getContext().getScrollHelper().remove(viewId);
                vmState.callVoidJSFunction(endCallback);
            } catch (Exception e) {
                vmState.getContext().getLogger().error("LegoV8.CM2.animate", "execute keyframe animate onEnd error", e);
            } finally {
                endCallback.release(vmState);
            }
        }

        @Override
        public void onAnimationStart(Animator animation) {
            startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            // Frames that arrive after the VM is released are ignored.
            if (vmState == null || vmState.released()) {
                LegoLog.info("LegoV8.CM2.animate", "LegoAnimationListener2M2.onAnimationUpdate: vm release");
                return;
            }


            // The component is looked up by key on every frame, so a component that goes away
            // mid-animation simply stops receiving updates.
            BaseComponent component = vmState.getContext().getPage(animationKey);

            List<TransformCalculator.TransformPoint> list = new ArrayList<>();
            boolean changeAlpha = false;
            float alpha = 1.0f;
            if (keyframeTracks != null && component != null) {
                for (int i = 0; i < keyframeTracks.size(); i++) {
                    List<Keyframe> keyframeList = keyframeTracks.get(i);
                    List<Map<String, VMTValue>> valuesList = new ArrayList<>();

                    // A null or empty track ends the whole update early, so no styles are merged
                    // for that frame.
                    if (keyframeList == null || keyframeList.size() == 0) {
                        return;
                    }
                    double centerX = 0, centerY = 0, rectWidth = 0, rectHeight = 0;

                    for (int n = 0; n < keyframeList.size(); n++) {
                        Keyframe keyframe = keyframeList.get(n);
                        // These values are overwritten on each pass, so the transform point uses
                        // the centre and size of the track's last keyframe.
                        centerX = keyframe.centerX;
                        centerY = keyframe.centerY;
                        rectWidth = keyframe.width;
                        rectHeight = keyframe.height;

                        double currentDuration = animation.getCurrentPlayTime();
                        // Progress is the delay plus the play time divided by the keyframe's
                        // duration. With delay 0 and duration 200, 100 ms of play time gives 0.5;
                        // with delay 0.2 it gives 0.7. The result is capped at 1 but has no lower
                        // cap.
                        float progress = (float) (keyframe.delay + currentDuration / keyframe.duration);
                        float value = keyframe.interpolator.getInterpolation(Math.min(progress, 1.0f));
                        Map<String, VMTValue> values = interpolateMaps(vmState, value, keyframe.startValues, keyframe.endValues);

                        valuesList.add(values);

                        // Only keyframes with zIndex 0 can set alpha. When several contain key 15,
                        // the last one in the loop wins.
                        if (keyframe.zIndex == 0) {
                            //check if contains alpha
                            for (Map.Entry<String, VMTValue> value1 : values.entrySet()) {
                                int key = Integer.parseInt(value1.getKey());
                                if (key == 15) {
                                    changeAlpha = true;
                                    alpha = (float) value1.getValue().asDouble();
                                }
                            }
                        }
                    }

                    // All of the track's value maps feed one matrix. Half the width and height
                    // serve as the default transform origin, so a 100 by 40 rectangle gives (50,
                    // 20).
                    double[] matrix = buildTransformMatrix(vmState, valuesList, rectWidth / 2.0, rectHeight / 2.0);

                    TransformCalculator.TransformPoint transformPoint = new TransformCalculator.TransformPoint();
                    transformPoint.matrix = matrix;
                    transformPoint.x = centerX;
                    transformPoint.y = centerY;
                    list.add(transformPoint);
                }
            }

            // The transform points go under style key 84, and alpha goes under key 15 only when a
            // zIndex-0 keyframe set it. The node is built even when the component is missing, but
            // it is only merged if the component was found.
            Parser.Node node = Parser.Node.newMapNode(TransformCalculator.toNodeMap(list));
            HashMap<Parser.Node, Parser.Node> styles = new HashMap<>();
            styles.put(new Parser.Node(84L), node);
            if (changeAlpha) {
                styles.put(new Parser.Node(15L), new Parser.Node(alpha));
            }

            if (component != null) {
                component.mergeAttribute(Parser.Node.newMapNode(styles), vmState.getContext());
            }
        }
    }

    /**
     * Interpolates every entry of value1 towards the same key in value2 at the given progress.
     */
    public static Map<String, VMTValue> interpolateMaps(VMState state, float progress, Map<String, VMTValue> value1, Map<String, VMTValue> value2) {
        // The result map comes from the VM's object pool. When either input is null, the empty
        // pooled map is returned.
        Map<String, VMTValue> results = state.getObjectPool().obtainMap();
        if (value1 == null || value2 == null) {
            return results;
        }
        // Matching sizes are required, and a mismatch throws a runtime error. The entries are
        // paired by key.
        if (value1.size() != value2.size()) {
            throw ErrorFactory.newRuntimeException("PropertyValuesHolderFactory", "startValue.size != endValue.size");
        }
        Iterator<Map.Entry<String, VMTValue>> iterator = value1.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, VMTValue> entry = iterator.next();
            String key = entry.getKey();
            VMTValue v1 = entry.getValue();
            VMTValue v2 = value2.get(key);
            int index = Integer.parseInt(key);

            // Key 84 holds a nested map, which is interpolated recursively and stored back as a
            // map value.
            if (index == 84) {
                //recursive
                Map<String, VMTValue> result = interpolateMaps(state, progress, v1.getMap(state), v2.getMap(state));
                results.put(key, VMTValue.fromMap(state, result));
            } else {
                double n1 = v1.asDouble();
                double n2 = v2.asDouble();
                double newValue;
                // Keys for which StyleState.isInheritedKey is true are blended as packed int
                // colours through PropertyEvaluator.blendColor. All other keys are interpolated
                // linearly.
                boolean isColorValue = StyleState.isInheritedKey(index);
                if (isColorValue) {
                    newValue = PropertyEvaluator.blendColor(progress, (int) n1, (int) n2);
                } else {
                    // For example, start 10, end 30 and progress 0.25 give 30 * 0.25 + 0.75 * 10 =
                    // 15.
                    newValue = n2 * progress + (1.0f - progress) * n1;
                }
                results.put(key, VMTValue.fromDouble(state, newValue));
            }
        }

        return results;
    }

    /**
     * Builds a 4x4 matrix from the nested key-84 entries found across all value maps. Later maps
     * override earlier ones for the same nested key.
     */
    public static double[] buildTransformMatrix(VMState state, List<Map<String, VMTValue>> valuesList, double centerX, double centerY) {
        double[] matrix = new double[16];
        MatrixUtil.setIdentity(matrix);

        double[] temp = new double[16];
        //搜集 style 属性
        Map<Integer, Double> styleTransformMap = new HashMap<>();
        // Only key 84 is read here, and every other top-level key is ignored. The nested values
        // are flattened into a single int-to-double map.
        for (Map<String, VMTValue> value : valuesList) {
            Set<Map.Entry<String, VMTValue>> entries = value.entrySet();
            for (Map.Entry<String, VMTValue> entry : entries) {
                int key = Integer.parseInt(entry.getKey());
                if (key == 84) {
                    Set<Map.Entry<String, VMTValue>> matrixEntries = entry.getValue().getMap(state).entrySet();
                    for (Map.Entry<String, VMTValue> matrixEntry : matrixEntries) {
                        int nestedKey = Integer.parseInt(matrixEntry.getKey());
                        double nestedValue = matrixEntry.getValue().asDouble();
                        styleTransformMap.put(nestedKey, nestedValue);
                    }
                }
            }
        }
        //平移
        double tx = getOrDefault(styleTransformMap, 183, 0d);
        double ty = getOrDefault(styleTransformMap, 184, 0d);
        double tz = getOrDefault(styleTransformMap, 185, 0d);
        // The translation uses keys 183, 184 and 185, each defaulting to 0. temp is reset to
        // identity before every use so that earlier contents don't leak into the next step.
        MatrixUtil.setIdentity(temp);
        MatrixUtil.setTranslateXYZ(temp, tx, ty, tz);
        MatrixUtil.multiply(matrix, matrix, temp);

        //缩放
        tx = getOrDefault(styleTransformMap, 256, centerX);
        // The origin keys 256 and 257 default to the centre, so by default this shift is the
        // identity. With centerX 50 and key 256 set to 0, the shift is -50 along x.
        ty = getOrDefault(styleTransformMap, 257, centerY);
        double[] transOriginMatrix = new double[16];
        MatrixUtil.setIdentity(transOriginMatrix);
        MatrixUtil.setTranslateXY(transOriginMatrix, tx - centerX, ty - centerY);
        MatrixUtil.multiply(matrix, matrix, transOriginMatrix);

        // The inverse is taken now, before the rotations and scale are applied, so it undoes only
        // the origin shift.
        double[] invertScaleMatrix = MatrixUtil.inverse(transOriginMatrix);//反矩阵，稍后会再用来恢复缩放

        //旋转
        double value = getOrDefault(styleTransformMap, 188, 0d);
        // Keys 188, 189 and 190 rotate about X, Y and Z in that order, after passing through
        // MatrixUtil.toRadians. A zero angle skips its step.
        if (value != 0) {
            MatrixUtil.setIdentity(temp);
            MatrixUtil.setRotateX(temp, MatrixUtil.toRadians(value));
            MatrixUtil.multiply(matrix, matrix, temp);
        }
        value = getOrDefault(styleTransformMap, 189, 0d);
        if (value != 0) {
            MatrixUtil.setIdentity(temp);
            MatrixUtil.setRotateY(temp, MatrixUtil.toRadians(value));
            MatrixUtil.multiply(matrix, matrix, temp);
        }
        value = getOrDefault(styleTransformMap, 190, 0d);
        if (value != 0) {
            MatrixUtil.setIdentity(temp);
            MatrixUtil.setRotateZ(temp, MatrixUtil.toRadians(value));
            MatrixUtil.multiply(matrix, matrix, temp);
        }

        //缩放
        double sx = getOrDefault(styleTransformMap, 186, 1d);
        // The scale keys 186 and 187 default to 1, which leaves the matrix unchanged.
        double sy = getOrDefault(styleTransformMap, 187, 1d);
        MatrixUtil.setIdentity(temp);
        MatrixUtil.setScaleX(temp, sx);
        MatrixUtil.setScaleY(temp, sy);
        MatrixUtil.multiply(matrix, matrix, temp);

        // The inverse origin shift is applied last, so rotation and scale act about the origin.
        // The step order is translate, origin shift, rotate X, Y and Z, scale, then inverse shift;
        // reordering these steps changes the result.
        MatrixUtil.multiply(matrix, matrix, invertScaleMatrix); //恢复缩放

        return matrix;
    }

    /**
     * Falls back to the default both when the key is absent and when it maps to null.
     */
    private static <K, V> V getOrDefault(Map<K, V> map, K key, V value) {
        V v = map.get(key);
        return v == null ? value : v;
    }

    /**
     * Cubic Bezier timing curve with fixed end points (0, 0) and (1, 1). The two control points
     * are given as constructor arguments.
     */
    public static class BezierInterpolator implements Interpolator {

        /**
         * These are the polynomial coefficients, so that x(t) = ((ax t + bx) t + cx) t, and
         * likewise for y.
         */
        private double cx, bx, ax, cy, by, ay;

        /**
         * For control points (0.25, 0.1, 0.25, 1): cx = 0.75, bx = -0.75 and ax = 1, giving x(t) =
         * t^3 - 0.75t^2 + 0.75t.
         */
        public BezierInterpolator(double mX1, double mY1, double mX2, double mY2) {
            cx = 3.0 * mX1;
            bx = 3.0 * (mX2 - mX1) - cx;
            ax = 1.0d - cx - bx;
            cy = 3.0 * mY1;
            by = 3.0 * (mY2 - mY1) - cy;
            ay = 1.0d - cy - by;
        }

        double sampleX(double t) {
            return ((ax * t + bx) * t + cx) * t;
        }

        double sampleY(double t) {
            return ((ay * t + by) * t + cy) * t;
        }

        /**
         * Returns dx/dt, which the Newton steps in solveForT use.
         */
        double slopeX(double t) {
            return (3.0 * ax * t + 2.0 * bx) * t + cx;
        }

        /**
         * Finds the t whose x(t) equals x within the given accuracy. The separate 1e-6 constant is
         * used only as the threshold for a flat slope.
         */
        double solveForT(double x, double accuracy) {
            final double ACCURACY = 1e-6;
            double t = x;
            // Runs at most eight Newton steps starting from t = x. It stops early when the slope
            // is nearly zero and then falls through to bisection.
            for (int i = 0; i < 8; i++) {
                double diff = sampleX(t) - x;

                if (Math.abs(diff) < accuracy)
                    return t;

                double slope = slopeX(t);

                if (Math.abs(slope) < ACCURACY) break;
                t -= diff / slope;
            }

            double t1 = 0.0, t2 = 1.0;

            // Before bisecting, inputs outside [0, 1] are clamped to the end of the range.
            if (x < t1) return t1;
            if (x > t2) return t2;

            t = x;
            // Bisects on [0, 1]. x(t) is compared with x to decide which half still holds the
            // answer.
            while (t1 < t2) {
                double diff = sampleX(t);

                if (Math.abs(diff - x) < accuracy)
                    return t;

                if (x > diff) {
                    t1 = t;
                } else {
                    t2 = t;
                }

                t = (t2 - t1) * 0.5 + t1;
            }
            return t;
        }

        double solveCurve(double x) {
            // Maps an x progress to the curve's y value through the solved t.
            return sampleY(solveForT(x, 1e-6));
        }

        @Override
        public float getInterpolation(float input) {
            return (float) solveCurve(input);
        }

    }

    /**
     * Spring step response from 0 toward 1, computed from mass, stiffness, damping coefficient and
     * initial velocity.
     */
    public static class SpringFunction {
        private final double omega;
        private final double amplitudeA;
        private final double amplitudeB;
        private final double damping;
        private final double dampingOmega;

        public SpringFunction(float mass, float k, float c, float velocity) {
            // omega is the undamped angular frequency, sqrt(k / mass).
            this.omega = Math.sqrt(k / mass);
            // This is the damping ratio c / (2 sqrt(k m)). For m = 1, k = 100 and c = 10, it gives
            // omega = 10 and a ratio of 0.5.
            double damping = c / (2.0 * Math.sqrt(k * mass));
            this.damping = damping;
            if (damping < 1) {
                // In the underdamped case, the damped frequency is sqrt(1 - ratio^2) * omega. For
                // the example above this is about 8.66, with amplitudeB = (0 + 5) / 8.66, or about
                // 0.577.
                this.dampingOmega = Math.sqrt(1.0 - damping * damping) * this.omega;
                this.amplitudeA = 1;
                this.amplitudeB = (-velocity + damping * this.omega) / this.dampingOmega;
            } else {
                this.dampingOmega = 0;
                this.amplitudeA = 1;
                // A ratio of 1 or more uses the critically damped form, with no oscillation term.
                this.amplitudeB = -velocity + this.omega;
            }
        }

        public double value(double t) {
            double mark = 0;
            if (this.damping < 1.0) {
                mark = Math.exp(-t * this.damping * this.omega) * (this.amplitudeA * Math.cos(this.dampingOmega * t) + this.amplitudeB * Math.sin(this.dampingOmega * t));
            } else {
                mark = (this.amplitudeA + this.amplitudeB * t) * Math.exp(-t * this.omega);
            }
            // mark is 1 at t = 0 in both branches, so the value starts at 0. As t grows, mark
            // decays and the value approaches 1.
            return 1.0 - mark;
        }
    }


    /**
     * Limits a progress to [0, 1] and narrows it to float.
     */
    private static float clamp(double value) {
        if (value < 0) {
            return 0;
        } else if (value > 1) {
            return 1;
        } else {
            return (float) value;
        }
    }

    /**
     * Drives a single Bezier animation from wall-clock time rather than from the animator's
     * animated value. On each frame it merges the interpolated styles into the component found by
     * key.
     */
    private static class BezierListener extends AnimatorListenerAdapter implements ValueAnimator.AnimatorUpdateListener {
        /**
         * The VM is held weakly, so every callback re-reads it and bails out when it has been
         * cleared or released.
         */
        WeakReference<VMState> vmStateRef;
        private long startTime = -1;
        private final Interpolator interpolator;
        private final JSFunction endCallback;
        private final String animationKey;
        private final Map<Integer, VMTValue> startValues;
        private final Map<Integer, VMTValue> endValues;
        private final int viewId;
        /**
         * These flags keep the end and cancel paths from running the callback or releasing values
         * more than once.
         */
        private boolean cancelled = false;
        private boolean ended = false;
        private boolean released = false;

        public BezierListener(VMState vmState, int viewId,
                              Interpolator interpolator, String key,
                              Map<Integer, VMTValue> startValues,
                              Map<Integer, VMTValue> endValues,
                              JSFunction endCallback) {
            this.viewId = viewId;
            this.vmStateRef = new WeakReference<>(vmState);
            this.interpolator = interpolator;
            this.endCallback = endCallback;
            this.animationKey = key;
            this.startValues = startValues;
            this.endValues = endValues;
            // startTime is set here and set again in onAnimationStart, so progress is measured
            // from the later of the two.
            startTime = SystemClock.elapsedRealtime();
        }


        /**
         * Runs at most once per listener. The start and end values are freed only when
         * LegoAbFlags.isReleaseAnimationValue is on.
         */
        private void releaseOnce(VMState vmState) {
            if (released) return;
            released = true;
            if (LegoAbFlags.isReleaseAnimationValue()) {
                LegoLog.info("LegoV8.CM2.animate", "release animate vm value");
                releaseValues(startValues, vmState);
                releaseValues(endValues, vmState);
            }
        }

        @Override
        public void onAnimationCancel(Animator animation) {
            // After a cancel, onAnimationEnd does nothing, and the end callback is released here
            // without being called.
            cancelled = true;
            VMState vmState = vmStateRef.get();
            releaseOnce(vmState);
            if (!ended && endCallback != null && vmState != null && !vmState.released()) {
                endCallback.release(vmState);
            }

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            // This early return makes a second call harmless. That matters because
            // onAnimationUpdate calls this method itself and the animator may call it again
            // afterwards.
            if (cancelled || ended) return;

            VMState vmState = vmStateRef.get();
            // When the VM is gone, the method returns before the try, so neither the callback call
            // nor its release happens on this path.
            if (vmState == null || vmState.released()) {
                LegoLog.info("LegoV8.CM2.animate", "LegoAnimationListenerM2.onAnimationEnd: vmState gc " + vmState);
                return;
            }
            releaseOnce(vmState);
            try {
                // ended is set before removal and the call, so a failure in either still marks the
                // listener as ended. It also stops the later cancel from releasing the callback a
                // second time.
                ended = true;
                vmState.getContext().getScrollHelper().remove(viewId);

                // The callback is invoked through ExpressionEvaluator.executeVoidFunction when
                // LegoAbFlags.isReportCallFunctionError is on, and through callVoidJSFunction
                // otherwise.
                if (LegoAbFlags.isReportCallFunctionError()) {
                    ExpressionEvaluator.executeVoidFunction(vmState, endCallback);
                } else {
                    vmState.callVoidJSFunction(endCallback);
                }
            } catch (Exception e) {
                vmState.getContext().getLogger().error("LegoV8.CM2.animate", "execute bezier animate onEnd error", e);
            } finally {
                endCallback.release(vmState);
            }

        }

        @Override
        public void onAnimationStart(Animator animation) {
            startTime = SystemClock.elapsedRealtime();
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            VMState vmState = vmStateRef.get();
            if (vmState == null || vmState.released()) {
                LegoLog.info("LegoV8.CM2.animate", "LegoAnimationListenerM2.onAnimationUpdate: legoContext gc " + vmState);
                return;
            }

            // Progress is the elapsed time divided by the animator's shortened duration. With 300
            // requested, the animator runs for 284 ms, so after 142 ms the progress is 0.5.
            float spend = SystemClock.elapsedRealtime() - startTime;
            float progress = 0;
            // With a zero duration, progress stays 0 and the completion check below never fires.
            // Ending then depends on the animator's own onAnimationEnd.
            if (animation.getDuration() > 0) {
                progress = spend / animation.getDuration();
            }

            BaseComponent component = vmState.getContext().getPage(animationKey);
            if (component != null) {
                // Progress is capped at 1 before it reaches the interpolator, so late frames land
                // exactly on the end values.
                Map<Integer, VMTValue> interpolate = interpolateIntMaps(vmState, interpolator.getInterpolation(Math.min(progress, 1)), startValues, endValues);

                VMTValue[] array = new VMTValue[interpolate.entrySet().size() * 2];
                int count = 0;
                for (Map.Entry<Integer, VMTValue> interpolateEntry : interpolate.entrySet()) {
                    array[count] = VMTValue.fromInt(vmState, interpolateEntry.getKey());
                    array[count + 1] = interpolateEntry.getValue();
                    count += 2;
                }
                VMTValue stylesArray = VMTValue.fromArray(vmState, array);
                LegoContext legoContext = vmState.getContext();
                // The deprecated path applies the flat array through StyleState. The other path
                // converts it to a node with ValueConverter.toNode.
                if (legoContext.isDeprecatedMergeAttr()) {
                    StyleState styleState = new StyleState(legoContext, true);
                    styleState.applyVMValue(vmState, stylesArray, legoContext);
                    component.mergeAttribute(styleState);
                } else {
                    component.mergeAttribute(ValueConverter.toNode(vmState, stylesArray), vmState.getContext());
                }

                // The temporary array is freed after the merge, so only the merged attributes keep
                // the values.
                stylesArray.free(vmState);
            }

            // Finishing is driven by elapsed time. onAnimationEnd runs first and sets ended, so
            // the cancel that follows skips the callback release and any later end event returns
            // early.
            if (progress >= 1) {
                onAnimationEnd(animation);
                animation.cancel();
            }
        }

    }

    /**
     * Int-keyed counterpart of interpolateMaps. It returns a new HashMap instead of a pooled map,
     * and nested key-84 values are flat arrays of key/value pairs rather than maps.
     */
    private static Map<Integer, VMTValue> interpolateIntMaps(VMState vmState, float progress, Map<Integer, VMTValue> startValue, Map<Integer, VMTValue> endValue) {
        Map<Integer, VMTValue> interpolateValues = new HashMap<>();
        if (startValue == null || endValue == null) {
            return interpolateValues;
        }

        // Maps of different sizes throw. When both maps are the same size, entries are paired by
        // key.
        if (startValue.size() != endValue.size()) {
            throw ErrorFactory.newRuntimeException("PropertyValuesHolderFactory", "startValue.size != endValue.size");
        }

        for (Map.Entry<Integer, VMTValue> entry : startValue.entrySet()) {
            int key = entry.getKey();
            VMTValue v1 = entry.getValue();
            VMTValue v2 = endValue.get(key);
            // Both nested arrays are converted to int-keyed maps and interpolated recursively. The
            // result is then flattened back into an alternating [key, value, ...] array.
            if (key == 84) {
                //recursive
                Map<Integer, VMTValue> startContent = ValueConverter.toIntKeyMap(v1.getArray(vmState));
                Map<Integer, VMTValue> endContent = ValueConverter.toIntKeyMap(v2.getArray(vmState));
                Map<Integer, VMTValue> intMap = interpolateIntMaps(vmState, progress, startContent, endContent);

                VMTValue[] newArray = new VMTValue[intMap.entrySet().size() * 2];
                int count = 0;
                for (Map.Entry<Integer, VMTValue> interpolateEntry : intMap.entrySet()) {
                    newArray[count] = VMTValue.fromInt(vmState, interpolateEntry.getKey());
                    newArray[count + 1] = interpolateEntry.getValue();
                    count += 2;
                }
                interpolateValues.put(key, VMTValue.fromArray(vmState, newArray));

            } else {
                double n1 = v1.asDouble();
                double n2 = v2.asDouble();
                double value;
                // Keys for which StyleState.isInheritedKey is true are colour-blended; all others
                // are interpolated linearly. For example, 0 to 100 at progress 0.3 gives 30.
                boolean isColorValue = StyleState.isInheritedKey(key);
                if (isColorValue) {
                    value = PropertyEvaluator.blendColor(progress, (int) n1, (int) n2);
                } else {
                    value = n2 * progress + (1.0f - progress) * n1;
                }

                interpolateValues.put(key, VMTValue.fromDouble(vmState, value));
            }
        }
        return interpolateValues;
    }

    /**
     * Frees only values whose type is negative and skips null entries. It does nothing for null or
     * empty maps, or when the VM is gone or released.
     */
    private static void releaseValues(Map<Integer, VMTValue> values, VMState vmState) {
        if (values == null || values.isEmpty()) {
            return;
        }
        if (vmState == null || vmState.released()) return;

        for (Map.Entry<Integer, VMTValue> entry : values.entrySet()) {
            VMTValue value = entry.getValue();
            if (value == null) continue;

            int type = value.getType();
            if (type < 0) {
                value.free(vmState);
            }
        }
    }
}
