/*
 * Turns touches and clicks on one component's host view into script callbacks and passes them on
 * to the parent component. handleClick notifies the data provider, then either navigates to
 * clickAction or evaluates onClick, then records tracking. handleTouch builds a JSON event listing
 * every pointer in design units and calls the callback that matches the action.
 * dispatchTouchToParent moves the event into the parent's coordinates for
 * parent.onBubbleTouchEvent, then restores it.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.valdanor.el.v8.bridge.ValueConverter;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 处理页面上的 touch 相关逻辑。
 */
public class TouchEventHandler {
    private final BaseComponent<?> component;

    public TouchEventHandler(BaseComponent<?> component) {
        this.component = component;
    }

    /**
     * Does nothing on a component with no parent.
     */
    public void dispatchClickToParent() {
        final BaseComponent<?> parent = component.getParent();
        if(parent != null) {
            parent.onBubbleClick();
        }
    }

    public void handleClick() {
        StyleState attribute = component.getAttribute();
        LegoContext legoContext = component.legoContext;
        // Runs only when the click prop is set and onClick is defined. A non-empty clickAction
        // wins over the script, and trackClick follows either path.
        if (attribute.setProps.contains(35) && attribute.onClick.type != Parser.Node.TYPE_UNDEFINED) {
            try {
                if (!attribute.skipClickNotify) {
                    legoContext.getDataProvider().notifyClick();
                }
                if (!TextUtils.isEmpty(attribute.clickAction)) {
                    LegoDependency.getHost().navigateTo(legoContext, attribute.clickAction);
                } else if (legoContext.getScriptEngine() != null) {
                    legoContext.getScriptEngine().evaluateNodeWithJson(attribute.onClick, (JSONObject) null);
                }
                component.trackClick();
            } catch (Exception e) {
                e.printStackTrace();
                // Failures in notifying, navigating, the script or tracking are all reported
                // through the context's error handler.
                legoContext.getErrorHandler().report(legoContext, legoContext.getContext(), 1002, "BaseComponent handleOnClick, onClick callback exception: " + NullSafeOps.safeExceptionMessage(e));
            }
        }
    }

    /**
     * Moves the event from this view's local coordinates to the parent's: it applies the view's
     * transform matrix, adds the view's left and top, and subtracts the parent's scroll. Example:
     * (10,20) with an identity matrix, left 100, top 50 and parent scrollX 30, scrollY 0 becomes
     * (80,70).
     */
    public void dispatchTouchToParent(MotionEvent ev) {
        BaseComponent<?> parent = component.getParent();
        if(parent == null) {
            return;
        }
        float originalX = ev.getX();
        float originalY = ev.getY();

        Matrix matrix = component.getTouchHostView().getMatrix();
        float transformedX = originalX;
        float transformedY = originalY;
        if (!matrix.isIdentity()) {
            // 按视图的变换矩阵映射触点坐标
            float[] originalPoint = new float[]{originalX, originalY};
            // mapPoints writes the mapped coordinates back into the same array.
            matrix.mapPoints(originalPoint);
            transformedX = NullSafeOps.safeFloatArrayGet(originalPoint, 0);
            transformedY = NullSafeOps.safeFloatArrayGet(originalPoint, 1);
        }
        ev.setLocation(transformedX + component.getTouchHostView().getLeft() - parent.getTouchHostView().getScrollX(),
                transformedY + component.getTouchHostView().getTop() - parent.getTouchHostView().getScrollY());

        parent.onBubbleTouchEvent(ev);
        // The same MotionEvent goes on to other handlers after this, so its original coordinates
        // are put back.
        ev.setLocation(originalX,originalY);
    }

    public void handleTouch(MotionEvent event) {
        StyleState attribute = component.getAttribute();
        LegoContext legoContext = component.legoContext;
        // A callback counts only if its prop is set; with none set, no JSON is built.
        Parser.Node onTouchStart = attribute.setProps.contains(93) ? attribute.onTouchStart : null;
        Parser.Node onTouchEnd = attribute.setProps.contains(96) ? attribute.onTouchEnd : null;
        Parser.Node onTouchMove = attribute.setProps.contains(94) ? attribute.onTouchMove : null;
        Parser.Node onTouchCancel = attribute.setProps.contains(95) ? attribute.onTouchCancel : null;

        if(onTouchStart == null && onTouchEnd == null && onTouchMove == null && onTouchCancel == null) {
            return;
        }

        View target = component.getTouchHostView();

        Rect viewRect = new Rect();
        Point viewPoint = new Point();
        JSONArray targetTouches= new JSONArray();
        // Both values start at zero; the call writes the view's global screen offset into
        // viewPoint, which pageX and pageY add below.
        viewRect.set(0, 0, 0, 0);
        viewPoint.set(0, 0);
        target.getGlobalVisibleRect(viewRect, viewPoint);
        List<Parser.Node> params = new ArrayList<>();
        try {
            // Each event lists every active pointer, not only the one that changed.
            for (int i = 0; i < event.getPointerCount(); i++) {
                JSONObject touch = new JSONObject();
                touch.put("id", event.getPointerId(i));
                // pageX 和 pageY 以页面偏移为基准计算
                touch.put("pageX", DisplayUtil.pxToDesignRounded(legoContext, (int) (event.getX(i) + viewPoint.x - (legoContext.screenLocation != null ? legoContext.screenLocation.first : 0))));
                touch.put("pageY", DisplayUtil.pxToDesignRounded(legoContext, (int) (event.getY(i) + viewPoint.y - (legoContext.screenLocation != null ? legoContext.screenLocation.second : 0))));
                touch.put("locationX", DisplayUtil.pxToDesignRounded(legoContext, (int) event.getX(i)));
                touch.put("locationY", DisplayUtil.pxToDesignRounded(legoContext, (int) event.getY(i)));
                targetTouches.put(touch);
            }

            JSONObject touchEvent = new JSONObject();

            touchEvent.put("targetTouches", targetTouches);
            // The script receives one argument: the JSON object converted to a script node.
            params.add(ValueConverter.jsonToNode(touchEvent));

            switch (event.getActionMasked()) {
                // A second finger going down fires onTouchStart as well, and lifting any finger
                // fires onTouchEnd.
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_POINTER_DOWN:
                    if (onTouchStart != null) {
                        legoContext.getScriptEngine().evaluateNodeWithList(onTouchStart, params);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:
                    if (onTouchEnd != null) {
                        legoContext.getScriptEngine().evaluateNodeWithList(onTouchEnd, params);
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (onTouchMove != null) {
                        legoContext.getScriptEngine().evaluateNodeWithList(onTouchMove, params);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    if (onTouchCancel != null) {
                        legoContext.getScriptEngine().evaluateNodeWithList(onTouchCancel, params);
                    }
                // The cancel case falls through into default, which only breaks.
                default:
                    break;
            }

        } catch(Exception e) {
            // Only a fixed message is logged; the exception itself is neither printed nor
            // reported.
            legoContext.getLogger().e("OnTouchListener", "lego OnTouch Error");
        }
    }
}
