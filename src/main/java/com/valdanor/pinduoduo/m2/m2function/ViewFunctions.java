/*
 * Script-callable functions for Android view trees: finding views by tag or by id, inserting and
 * removing them, reading and writing frame and elevation, and creating components through the
 * page's LegoViewProvider. Every public function reads its arguments via OpDispatcher and pushes
 * exactly one result, falling back to undefined when the argument count or types don't fit.
 * Component lookups return a two-slot array built by wrapArray, holding the view and either its
 * instance id or undefined. Frame values pass through RpDpParser.toPixels on write and toDpRounded
 * on read, so scripts work in converted units rather than raw pixels.
 */
package com.valdanor.pinduoduo.m2.m2function;

import android.os.Build;
import android.view.View;
import android.view.ViewGroup;

import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.service.LegoComponent;
import com.valdanor.pinduoduo.lego.service.LegoViewProvider;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.m2.value.JsValue;
import com.valdanor.pinduoduo.m2.value.OpDispatcher;

public class ViewFunctions {

    /** Helper: wraps the given values in an array value */
    static JsValue wrapArray(JsValue[] values) {
        JsValue arr = new JsValue();
        arr.type = 5;
        arr.subtype = 21;
        // arrayPart is assigned the caller's array directly, and arraySize mirrors its length, so
        // a two-element input yields a value of size 2.
        arr.arrayPart = values;
        arr.arraySize = values.length;
        return arr;
    }

    /** Helper: traverse view hierarchy to find view by tag */
    static View findViewByTag(View root, int tagId) {
        // Pre-order depth-first search: the root is tested before its children, and the first
        // match in child order wins. Only a tag equal to the boxed Integer matches, so a String
        // tag "7" never matches tagId 7.
        if (Integer.valueOf(tagId).equals(root.getTag())) return root;
        if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); i++) {
                View child = vg.getChildAt(i);
                View result = findViewByTag(child, tagId);
                // A null from a subtree means no match there, so the loop moves on to the next
                // child; recursion depth grows with hierarchy depth.
                if (result != null) return result;
            }
        }
        return null;
    }

    /** findView(root, tagId) → [view, instanceId] or undefined */
    public static void findView(ExpressionContext ctx, LegoContext legoCtx) {
        // Both root and tagId are required; with fewer arguments nothing is searched.
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue rootArg = OpDispatcher.getArg(0, ctx);
        // The root must carry type code 9 and a View payload; if either check fails, the result is
        // undefined.
        if (rootArg.type != 9 || !(rootArg.payload instanceof View)) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        int tagId = OpDispatcher.getArg(1, ctx).toInt();
        View root = (View) rootArg.payload;
        View target = findViewByTag(root, tagId);
        if (target == null) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        // For a component, the first slot is comp.getView(), which may be a different object from
        // the tagged target, and the second slot holds its instance id. A plain view gets
        // undefined in the second slot, so scripts can tell the two cases apart.
        if (target instanceof LegoComponent) {
            LegoComponent comp = (LegoComponent) target;
            int instanceId = comp.getInstanceID();
            OpDispatcher.pushValue(wrapArray(new JsValue[]{
                    new JsValue(comp.getView()), new JsValue(instanceId)
            }), ctx);
        } else {
            OpDispatcher.pushValue(wrapArray(new JsValue[]{
                    new JsValue(target), JsValue.newUndefined()
            }), ctx);
        }
    }

    /** findViewById(id) → view or undefined */
    public static void findViewById(ExpressionContext ctx, LegoContext legoCtx) {
        if (OpDispatcher.getArgCount(ctx) < 1) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        int viewId = OpDispatcher.getArg(0, ctx).toInt();
        // With no page service, or when it finds no view for the id, the result is undefined. A
        // found view is pushed via pushUserData, not wrapped in an array as findView does.
        LegoViewProvider pageService = legoCtx.getPageService();
        if (pageService != null) {
            View view = pageService.findView(viewId);
            if (view != null) {
                OpDispatcher.pushUserData(view, ctx);
            } else {
                OpDispatcher.pushUndefined(ctx);
            }
        } else {
            OpDispatcher.pushUndefined(ctx);
        }
    }

    /** Helper: find index of child view in ViewGroup */
    static int indexOfChildView(ViewGroup parent, View child) {
        // Compares by identity and returns the first index holding the same object, or -1 when
        // child is not a direct child of parent.
        for (int i = 0; i < parent.getChildCount(); i++) {
            if (parent.getChildAt(i) == child) return i;
        }
        return -1;
    }

    /** addView(parent, child, ?refChild) → undefined; inserts before refChild when it is a child of parent */
    public static void addView(ExpressionContext ctx, LegoContext legoCtx) {
        if (OpDispatcher.getArgCount(ctx) < 2) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue parentArg = OpDispatcher.getArg(0, ctx);
        JsValue childArg = OpDispatcher.getArg(1, ctx);
        // The parent must be a ViewGroup and the child a View; otherwise nothing is added.
        if (!(parentArg.payload instanceof ViewGroup) || !(childArg.payload instanceof View)) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        // Insertion point: with children [A, B, C] and refChild B, the index is 1 and the result
        // is [A, child, B, C]. A refChild that is not a View or not a direct child of parent falls
        // back to appending at the end, as does a call with only two arguments.
        if (OpDispatcher.getArgCount(ctx) > 2) {
            JsValue refArg = OpDispatcher.getArg(2, ctx);
            if (refArg.payload instanceof View) {
                int index = indexOfChildView((ViewGroup) parentArg.payload, (View) refArg.payload);
                if (index != -1) {
                    ((ViewGroup) parentArg.payload).addView((View) childArg.payload, index);
                } else {
                    ((ViewGroup) parentArg.payload).addView((View) childArg.payload);
                }
            } else {
                ((ViewGroup) parentArg.payload).addView((View) childArg.payload);
            }
        } else {
            ((ViewGroup) parentArg.payload).addView((View) childArg.payload);
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /** deleteView(view) → undefined; detaches the view and recycles components */
    public static void deleteView(ExpressionContext ctx, LegoContext legoCtx) {
        if (OpDispatcher.getArgCount(ctx) < 1) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        JsValue arg = OpDispatcher.getArg(0, ctx);
        if (arg.payload instanceof View) {
            // Detaching happens only when the parent is a ViewGroup; a view without such a parent
            // stays in place but is still recycled below if it is a LegoComponent. Removal always
            // comes before recycle.
            if (((View) arg.payload).getParent() instanceof ViewGroup) {
                ((ViewGroup)((View) arg.payload).getParent()).removeView((View) (arg.payload));
            }
            if (arg.payload instanceof LegoComponent) {
                ((LegoComponent)arg.payload).recycle();
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /** getFrame(view) → [x, y, w, h] */
    public static void getFrame(ExpressionContext ctx, LegoContext legoCtx) {
        // Zeros are the fallback, so a missing or non-View argument still yields the four-element
        // array [0, 0, 0, 0].
        int x = 0, y = 0, w = 0, h = 0;
        if (OpDispatcher.getArgCount(ctx) >= 1) {
            JsValue viewArg = OpDispatcher.getArg(0, ctx);
            Object view = viewArg.payload;
            if (view instanceof View) {
                View v = (View) view;
                // Position is the view's own x and y relative to its parent, the same values
                // setFrame writes.
                int[] location = new int[]{Math.round(v.getX()), Math.round(v.getY())};
                // Each pixel value is converted back to the script's units with
                // LegoV8DomFunctions.toDpRounded, mirroring the DimensionResolver conversion in
                // setFrame.
                x = LegoV8DomFunctions.toDpRounded(LegoDependency.getHost().getApplication(), location[0], legoCtx);
                y = LegoV8DomFunctions.toDpRounded(LegoDependency.getHost().getApplication(), location[1], legoCtx);
                // Width and height are the pixel sizes from the last layout, so a view that has
                // not been laid out yet reports 0.
                w = LegoV8DomFunctions.toDpRounded(LegoDependency.getHost().getApplication(), v.getWidth(), legoCtx);
                h = LegoV8DomFunctions.toDpRounded(LegoDependency.getHost().getApplication(), v.getHeight(), legoCtx);
            }
        }
        OpDispatcher.pushValue(wrapArray(new JsValue[]{
                new JsValue(x), new JsValue(y), new JsValue(w), new JsValue(h)
        }), ctx);
    }

    /** setFrame(view, x, y, w, h) → undefined */
    public static void setFrame(ExpressionContext ctx, LegoContext legoCtx) {
        // All five arguments are required; with fewer, the view is left untouched, but undefined
        // is still pushed.
        if (OpDispatcher.getArgCount(ctx) >= 5) {
            JsValue viewArg = OpDispatcher.getArg(0, ctx);
            Object view = viewArg.payload;
            if (view instanceof View) {
                View v = (View) view;
                // Each script value goes through RpDpParser.toPixels with this page's context
                // before it is applied.
                int x = RpDpParser.toPixels(OpDispatcher.getArg(1, ctx).toFloat(), legoCtx);
                int y = RpDpParser.toPixels(OpDispatcher.getArg(2, ctx).toFloat(), legoCtx);
                int w = RpDpParser.toPixels(OpDispatcher.getArg(3, ctx).toFloat(), legoCtx);
                int h = RpDpParser.toPixels(OpDispatcher.getArg(4, ctx).toFloat(), legoCtx);

                ViewGroup.LayoutParams params;
                // Existing layout params are reused so that a parent-specific subclass and its
                // other fields, such as margins, survive; only width and height are overwritten. A
                // fresh WRAP_CONTENT pair is used when the view has none.
                if (v.getLayoutParams() != null) {
                    params = v.getLayoutParams();
                } else {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                params.width = w;
                params.height = h;

                // setX and setY move the view by adjusting its translation relative to its
                // laid-out left and top.
                v.setX(x);
                v.setY(y);
                // Assigning the params back is what requests a new layout with the new size;
                // changing the fields of the existing object alone would not.
                v.setLayoutParams(params);
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /** getZ(view) → number, 0 when unavailable */
    public static void getZ(ExpressionContext ctx, LegoContext legoCtx) {
        float z = 0.0f;
        if (OpDispatcher.getArgCount(ctx) >= 1) {
            JsValue viewArg = OpDispatcher.getArg(0, ctx);
            Object view = viewArg.payload;
            if (view instanceof View) {
                View v = (View) view;
                // View.getZ exists only from API 21, so older devices report 0, just as a missing
                // or non-View argument does.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    z = v.getZ();
                }
            }
        }
        OpDispatcher.pushValue(new JsValue(z), ctx);
    }

    /** setZ(view, z) → undefined */
    public static void setZ(ExpressionContext ctx, LegoContext legoCtx) {
        if (OpDispatcher.getArgCount(ctx) >= 2) {
            JsValue viewArg = OpDispatcher.getArg(0, ctx);
            Object view = viewArg.payload;
            if (view instanceof View) {
                View v = (View) view;
                // The elevation is applied raw, without the unit conversion setFrame uses, and
                // setting it is skipped below API 21.
                float elevation = OpDispatcher.getArg(1, ctx).toFloat();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    v.setZ(elevation);
                }
            }
        }
        OpDispatcher.pushUndefined(ctx);
    }

    /** createComponent(componentId, args, width, height) → [view, instanceId] or undefined */
    public static void createComponent(ExpressionContext ctx, LegoContext legoCtx) {
        // All four arguments are required.
        if (OpDispatcher.getArgCount(ctx) < 4) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        int componentId = OpDispatcher.getArg(0, ctx).toInt();
        JsValue args = OpDispatcher.getArg(1, ctx);
        // Width and height are converted to pixels before the page-service check, so the
        // conversion runs even when creation ends in undefined.
        int width = RpDpParser.toPixels(OpDispatcher.getArg(2, ctx).toFloat(), legoCtx);
        int height = RpDpParser.toPixels(OpDispatcher.getArg(3, ctx).toFloat(), legoCtx);
        LegoViewProvider pageService = legoCtx.getPageService();
        if (pageService == null) {
            OpDispatcher.pushUndefined(ctx);
            return;
        }
        // args is handed over as the raw JsValue, and the third argument is always null here.
        LegoComponent component = pageService.createComponent(componentId, args, null, width, height);
        // A component without a view is treated like a failed creation and yields undefined.
        if (component != null && component.getView() != null) {
            OpDispatcher.pushValue(wrapArray(new JsValue[]{
                    new JsValue(component.getView()), new JsValue(component.getInstanceID())
            }), ctx);
        } else {
            OpDispatcher.pushUndefined(ctx);
        }
    }

}
