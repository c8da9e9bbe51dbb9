/*
 * Maps a style state onto an Android view, where a style state is a set of integer property keys
 * plus their values. The mapped results are view properties, Yoga flex layout parameters,
 * background drawables, transforms, click and touch handlers, and tracking data. setAttribute
 * stores a new state and applies every key it sets. diffAttribute first resets the keys the old
 * state had and the new one lacks, then applies the new state. The two mergeAttribute overloads
 * apply only the keys that change. Layout keys are written into FlexLayoutParams and pushed to a
 * YogaFlexLayout parent, while tree edits such as before, after, sibling lookup and replaceWith go
 * through the ComponentGroup parent.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.utils.FloatUtils;
import com.valdanor.pinduoduo.lego.v8.view.LegoAbsoluteLayout;
import com.valdanor.pinduoduo.lego.v8.view.LinearGradientDrawable;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLayoutV8;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * T is the concrete view type that createView returns; every view call in this class goes through
 * mView, which is typed as T.
 */
public abstract class BaseComponent<T extends View> {

    private static final String TAG = "BaseComponent";

    /**
     * These flex defaults match the fallbacks used by case 30 of applyAttribute: 0 for the first
     * flex slot, 1 for the second, and -1 for the third, where -1 means the third value is not
     * written at all.
     */
    public static final int DEFAULT_FLEX_BASIS = -1;

    public static final int DEFAULT_FLEX_GROW = 0;

    public static final int DEFAULT_FLEX_SHRINK = 1;

    /**
     * Name under which this component is registered with legoContext.cachePage; setupRef sets it
     * and clearRef removes the registration and nulls it.
     */
    private String ref;

    /**
     * 与埋点相关参数
     */
    private JSONObject trackData;
    /**
     * Tracking mode read from key 1. Types 3 and 4 send an impression in handleTrack; types 2 and
     * 3 make trackClick return without reporting a click; 0 is the cleared value.
     */
    private int trackType;
    /**
     * Raw JSON text from key 0. When trackData is null, parseTrackData rebuilds trackData from
     * this string on the next click.
     */
    private String trackJson;

    /**
     * Key a touch script may write into the container it receives. Whether the key is present, and
     * its boolean value, decide what onTouch returns and whether the parent may intercept later
     * events.
     */
    public static final String KEY_Propagation = "Propagation";
    public static final String KEY_PropagationContainer = "PropagationContainer";

    /**
     * Forwards clicks and touches to ancestor components when bubbleEvent is set; it is built with
     * this component as its owner.
     */
    private final TouchEventHandler bubbleHelper;
    /**
     * Stays true until the first applyTransform call, which sets the maximum camera distance once
     * so that 3D rotations render with minimal perspective.
     */
    private boolean pendingCameraDistance = true;

    /**
     * 2^53 - 1 stored as a float. It is used whenever no positive camera distance is given, and
     * when key 239 is cleared.
     */
    private static final float CAMERA_DISTANCE_MAX = (float) (Math.pow(2, 53) - 1);
    /**
     * Multiplier for a requested camera distance: 100 at density 3 becomes 100 * 3 * 2.236, about
     * 670.8 pixels.
     */
    private static final float SQRT_FIVE = (float) Math.sqrt(5D);

    /**
     * Set through setParent and nulled by removeSelfFromParent; every sibling and before/after
     * operation returns early or yields null while it is null.
     */
    ComponentGroup mParent;
    public Drawable fgBak;

    protected LegoContext legoContext;
    protected T mView;
    /**
     * Live child list. childNodes and getChildren both return this same list object, so callers
     * that change it change the component tree directly.
     */
    List<BaseComponent> mChildren = new ArrayList<>();
    /**
     * Current style state. setAttribute replaces it, mergeAttribute(StyleState) copies into it,
     * and diffAttribute and mergeAttribute(Parser.Node) read it without a null check, so it must
     * be set before either of those runs.
     */
    protected StyleState attr;
    protected JSONObject data;

    /**
     * 原始的节点数据，用于外部扩展，使用时请务必注意判空
     */
    protected Node originNode;
    /**
     * Holds the default params created when the view has no FlexLayoutParams yet;
     * getCacheLayoutParams exposes them. They are attached to the view only if a layout key forced
     * a Yoga refresh.
     */
    protected YogaFlexLayout.FlexLayoutParams mCacheForCreate;
    /**
     * 标记是否是被复用的组件
     */
    private boolean reused = false;

    /**
     * Set by handleZIndex and cleared by clearZIndex; getZIndex reports 0 whenever it is false,
     * whatever value attr holds.
     */
    private boolean hasZIndex;

    /**
     * Layout listeners that keep the pivot centred below Android P after a transform-origin key is
     * cleared. They are created lazily and kept for reuse.
     */
    protected View.OnLayoutChangeListener pivotXSetter;
    protected View.OnLayoutChangeListener pivotYSetter;

    /**
     * Single first-draw listener per view. It is created on the first addDrawListener call and
     * reused afterwards, so only its target node and fired flag change.
     */
    private ViewDrawListener drawListener;

    /**
     * createView runs inside this constructor, before any subclass field initializers and before
     * bubbleHelper is assigned, so an override must not depend on either of them.
     */
    public BaseComponent(LegoContext legoContext, Node node) {
        this.legoContext = legoContext;
        this.mView = createView(legoContext, node);
        bubbleHelper = new TouchEventHandler(this);
    }

    // region append-prepend 操作

    public void append(List<BaseComponent> children) {

    }

    /**
     * Both append and prepend are no-ops in this class; a subclass must override them to take
     * children.
     */
    public void prepend(List<BaseComponent> children) {

    }

    // endregion

    // region before-after操作
    public void before(List<BaseComponent> list, boolean ignoreAnim) {
        // Inserts the list just before this component. Iterating backwards at a fixed index keeps
        // list order: with this at index 2 and list [A, B], B goes to 2, then A goes to 2, giving
        // A, B, this. Nothing happens without a parent or when this is not among its children.
        ComponentGroup parent = getParent();
        if (parent == null) {
            return;
        }
        int index = parent.getChildComponentIndex(this);
        if (index < 0) {
            return;
        }

        for (int i = SafeCalls.size(list) - 1; i >= 0; --i) {
            BaseComponent cur = SafeCalls.get(list, i);
            parent.insertChild(cur, index, ignoreAnim);
        }
    }

    public void after(List<BaseComponent> list) {
        ComponentGroup parent = getParent();
        if (parent == null) {
            return;
        }
        int index = parent.getChildComponentIndex(this);
        if (index < 0) {
            return;
        }

        // When this is the last child, items are appended in order with addChildComponent.
        // Otherwise they are inserted backwards at index + 1: with this at index 1 of 4 and list
        // [A, B], the result is this, A, B. Animation is always skipped here.
        if (index == SafeCalls.size(parent.getChildren()) - 1) {
            for (int i = 0; i < SafeCalls.size(list); ++i) {
                BaseComponent cur = SafeCalls.get(list, i);
                parent.addChildComponent(cur, true);
            }
        } else {
            for (int i = SafeCalls.size(list) - 1; i >= 0; --i) {
                BaseComponent cur = SafeCalls.get(list, i);
                parent.insertChild(cur, index + 1, true);
            }
        }
    }


    // endregion

    protected abstract T createView(LegoContext context, Node node);

    /**
     * A null model is only logged, so the view and attr stay unchanged. Otherwise the sequence is:
     * collect the keys of the old attr that the new model lacks, reset them, then apply the whole
     * new model. For example, old keys {2, 15} and new keys {2} reset alpha to 1, then reapply
     * width.
     */
    public final void diffAttribute(StyleState model, Node node) {
        if (model == null) {
            PLog.d(TAG, "diffAttribute: incoming LegoAttributeModel is null");
            return;
        }

        //toRemoveAttrs中的key就是需要清除的属性
        IntSet toRemoveAttrs = new IntSet(347);
        int[] tempAttrs = attr.setProps.toArray();
        int t = tempAttrs.length;
        for (int i = 0; i < t; i++) {
            Integer tempAttrKey = SafeCalls.intAt(tempAttrs, i);
            if (!model.setProps.contains(UnboxGuard.intValue(tempAttrKey))) {
                toRemoveAttrs.add(UnboxGuard.intValue(tempAttrKey));
            }
        }


        IntSet toRemoveTransformAttrs = new IntSet(347);
        // Transform sub-keys are diffed separately. If the new model drops key 84 entirely, every
        // old transform sub-key is reset; if both models set 84, only the sub-keys missing from
        // the new transform are reset.
        if (attr.setProps.contains(84)) {
            if (!model.setProps.contains(84)) {
                toRemoveTransformAttrs.addAll(attr.transform.setProps);
            } else {
                int[] temp = attr.transform.setProps.toArray();
                for (int i = 0, count = temp.length; i < count; i++) {
                    Integer key = SafeCalls.intAt(temp, i);
                    if (!model.transform.setProps.contains(UnboxGuard.intValue(key))) {
                        toRemoveTransformAttrs.add(UnboxGuard.intValue(key));
                    }
                }
            }
        }

        // Transform resets run before the general clear, and the general clear receives the new
        // key set so it can skip resetting groups the new model sets again.
        if (!toRemoveTransformAttrs.isEmpty()) {
            clearTransform(toRemoveTransformAttrs);
        }

        if (!toRemoveAttrs.isEmpty()) {
            clearAttribute(toRemoveAttrs, model.setProps);
        }

        // Every key of the new model is applied, not only the changed ones, so values that were
        // reset above and are still set get written again.
        setAttribute(model, node);
    }

    /**
     * 设置配置
     *
     * @param model 模型
     */
    public final void setAttribute(StyleState model, Node node) {
        // The state object is kept by reference, not copied, and originNode is replaced even when
        // node is null; a null model changes nothing.
        if (model == null) {
            return;
        }

        attr = model;
        originNode = node;
        applyAttribute(model, model.setProps);
    }

    /**
     * 表达式求值属性
     *
     * @param styleParser   值
     * @param legoContext 上下文
     */
    public final void mergeAttribute(Parser.Node styleParser, LegoContext legoContext) {
        // resolveDependencies evaluates the expression against the context on the existing attr
        // and returns the key set that is then applied. attr must already be non-null.
        if (styleParser == null) {
            return;
        }

        IntSet orderClear = attr.resolveDependencies(styleParser, legoContext);
        applyAttribute(attr, orderClear);
    }

    public final void mergeAttribute(StyleState model) {
        if (model == null) {
            return;
        }

        // The first merge adopts the model object itself; later merges copy into the existing
        // attr. Only the incoming keys are applied, so earlier keys keep whatever the view already
        // shows.
        if (attr == null) {
            attr = model;
        } else {
            attr.copyFrom(model);
        }
        applyAttribute(attr, model.setProps);
    }

    public StyleState getAttribute() {
        return attr;
    }

    // region child 操作,主要是针对group操作
    protected int getChildComponentIndex(BaseComponent child) {
        // Matches by reference (==), not equals, and returns the first match or -1; before and
        // after use -1 as "not my child".
        for (int i = 0; i < SafeCalls.size(mChildren); ++i) {
            BaseComponent cur = SafeCalls.get(mChildren, i);
            if (cur == child) {
                return i;
            }
        }
        return -1;
    }


    public void addChildComponent(BaseComponent child, boolean ignoreAnim) {

    }

    public BaseComponent insertBefore(BaseComponent toInsert, BaseComponent before) {
        return null;
    }

    public BaseComponent removeChild(BaseComponent toRemove) {
        return null;
    }


    public void removeDetachedCom(BaseComponent child) {
    }

    public void detachAllComFromParent() {
    }

    public void removeAllComponent(){

    }

    /**
     * firstChild and lastChild return null for an empty child list instead of throwing.
     */
    public BaseComponent firstChild() {
        if (SafeCalls.size(mChildren) > 0) {
            return SafeCalls.get(mChildren, 0);
        }
        return null;
    }

    public BaseComponent lastChild() {
        if (SafeCalls.size(mChildren) > 0) {
            return SafeCalls.get(mChildren, SafeCalls.size(mChildren) - 1);
        }
        return null;
    }

    /**
     * Scans the parent's children by reference. It returns null when there is no parent, when this
     * is not found, or when this is the last child.
     */
    public BaseComponent nextSibling() {
        ComponentGroup parent = getParent();
        if (parent != null) {
            List<BaseComponent> siblings = parent.childNodes();
            for (int i = 0; i < SafeCalls.size(siblings); i++) {
                if (SafeCalls.get(siblings, i) == this && i < SafeCalls.size(siblings) - 1) {
                    return SafeCalls.get(siblings, i + 1);
                }
            }
        }
        return null;
    }

    /**
     * Mirror of nextSibling; it returns null for the first child, with no parent, or when this is
     * not found.
     */
    public BaseComponent previousSibling() {
        ComponentGroup parent = getParent();
        if (parent != null) {
            List<BaseComponent> siblings = parent.childNodes();
            for (int i = 0; i < SafeCalls.size(siblings); i++) {
                if (SafeCalls.get(siblings, i) == this && i > 0) {
                    return SafeCalls.get(siblings, i - 1);
                }
            }
        }
        return null;
    }

    // endregion

    public void finish() {

    }

    public List<BaseComponent> childNodes() {
        return mChildren;
    }

    public List<BaseComponent> getChildren() {
        return mChildren;
    }

    public void attachComToParent(BaseComponent child, int childIndex) {

    }


    public boolean hasChildNodes() {
        return SafeCalls.size(mChildren) > 0;
    }


    protected void onComRemoved() {

    }

    /**
     * Whether components may come from a view pool is decided only by the host flag; subclasses
     * may override this.
     */
    protected boolean isEnableUseComponentViewPool() {
        return LegoAbFlags.isEnabledB();
    }

    protected boolean handleOnClick(final StyleState attrModel) {
        // Installs a single listener that replaces any earlier one. Order inside it: notify the
        // data provider unless skipped, open clickUrl if it is non-empty or else run the onClick
        // script, record tracking, then bubble. An exception stops the remaining steps and shows a
        // toast with code 1002.
        mView.setOnClickListener(v -> {
            try {
                if (!attrModel.skipClickNotify) {
                    legoContext.getDataProvider().notifyClick();
                }
                if (!TextUtils.isEmpty(attrModel.clickUrl)) {
                    LegoDependency.getHost().navigateTo(legoContext, attrModel.clickUrl);
                } else {
                    legoContext.getScriptEngine().evaluateNodeWithJson(attrModel.onClick, (JSONObject) null);
                }
                trackClick();
                if (attrModel.bubbleEvent) {
                    bubbleHelper.dispatchClickToParent();
                }
            } catch (Exception e) {
                e.printStackTrace();
                legoContext.getErrorHandler().showToast(legoContext, legoContext.getContext(), 1002, "BaseComponent handleOnClick, onClick callback exception: " + SafeCalls.getMessage(e));
            }
        });
        // Always true, so applyAttribute installs the listener at most once per pass even when
        // both key 35 and key 206 are present.
        return true;
    }

    private void removeDrawListener() {
        // Draw listeners exist only from JELLY_BEAN on. Nulling the field makes the next
        // addDrawListener register a fresh listener instead of reusing a removed one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && drawListener != null) {
            mView.getViewTreeObserver().removeOnDrawListener(drawListener);
            drawListener = null;
        }
    }

    private void addDrawListener(StyleState attrModel) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            if (drawListener == null) {
                drawListener = new ViewDrawListener(legoContext);
                mView.getViewTreeObserver().addOnDrawListener(drawListener);
            }
            // Resetting fired lets the newly supplied onFirstDraw node run on the next draw, even
            // if an earlier node already fired.
            drawListener.trackNode = attrModel.onFirstDraw;
            drawListener.fired = false;
        }
    }

    /**
     * Holds the context through a WeakReference, so a view tree observer that outlives the page
     * does not keep the context reachable; it fires at most once per reset.
     */
    private static class ViewDrawListener implements ViewTreeObserver.OnDrawListener {
        private Parser.Node trackNode;
        private boolean fired;
        private WeakReference<LegoContext> legoContextRef;

        public ViewDrawListener(LegoContext legoContext) {
            this.legoContextRef = new WeakReference<>(legoContext);
        }

        @Override
        public void onDraw() {
            if (!fired) {
                fired = true;
                if (trackNode != null && legoContextRef != null) {
                    LegoContext legoContext = legoContextRef.get();
                    if (legoContext != null) {
                        try {
                            legoContext.getScriptEngine().evaluateNodeWithJson(trackNode, new JSONObject());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    protected boolean handleTouch(final StyleState attrModel) {
        // Only handlers whose keys are present in setProps are taken. If none are present, no
        // listener is installed and any existing one is left in place.
        Parser.Node _touchStart = attrModel.setProps.contains(93) ? attrModel.onTouchStart : null;
        final Parser.Node touchEndNode = attrModel.setProps.contains(96) ? attrModel.onTouchEnd : null;
        final Parser.Node _touchMove = attrModel.setProps.contains(94) ? attrModel.onTouchMove : null;
        final Parser.Node _touchCancel = attrModel.setProps.contains(95) ? attrModel.onTouchCancel : null;
        // The touch slop is read once, when the listener is installed, and captured for every
        // later event.
        int touchSlop = ViewConfiguration.get(legoContext.getContext()).getScaledTouchSlop();

        if (hasTouchHandlers(_touchStart, touchEndNode, _touchMove, _touchCancel)) {
            final Parser.Node touchStart = _touchStart;
            final Parser.Node touchMove = _touchMove;
            final Parser.Node touchCancel = _touchCancel;
            final Parser.Node touchEnd = touchEndNode;
            // The listener is set on getTouchHostView, which may differ from mView in subclasses;
            // clicks, however, are still fired on mView.
            getTouchHostView().setOnTouchListener(new View.OnTouchListener() {

                // Per-listener gesture state. ACTION_POINTER_DOWN also overwrites downPoint, and
                // both points use event.getX(), the position of the first pointer.
                TouchPoint downPoint = null;
                TouchPoint upPoint = null;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    List<Parser.Node> params = new ArrayList<>();
                    Rect rect = new Rect();
                    Point offset = new Point();
                    // A fresh container is built for every event and passed to the script under
                    // the PropagationContainer key; after the handler runs it is checked for
                    // KEY_Propagation.
                    JSONObject propagationContainer = new JSONObject();
                    try {
                        JSONArray touchList = new JSONArray();
                        rect.set(0, 0, 0, 0);
                        offset.set(0, 0);
                        // offset receives the view's visible top-left position in window terms,
                        // which is added to each pointer's local coordinates below.
                        getTouchHostView().getGlobalVisibleRect(rect, offset);
                        boolean isFixPage = legoContext.isFixTouchPage();
                        for (int i = 0; i < event.getPointerCount(); i++) {
                            JSONObject touchData = new JSONObject();
                            // When the page is not marked fix-touch, the page offset (screenLocation) is
                            // subtracted so that pageX is relative to the embedded page. For
                            // example, with getX 10, offset.x 100 and page offset 40, pageX is
                            // 70; if the page is marked fix-touch, it is 110.
                            int pageX = (int) (isFixPage ? event.getX(i) + offset.x : event.getX(i) + offset.x - (legoContext.screenLocation != null ? legoContext.screenLocation.first : 0));
                            int pageY = (int) (isFixPage ? event.getY(i) + offset.y : event.getY(i) + offset.y - (legoContext.screenLocation != null ? legoContext.screenLocation.second : 0));
                            touchData.put("id", event.getPointerId(i));
                            // Page and location values are converted with DisplayUtil.pxToDesignRounded
                            // before they reach the script. locationX/Y are relative to the view.
                            touchData.put("pageX", DisplayUtil.pxToDesignRounded(legoContext, pageX));
                            touchData.put("pageY", DisplayUtil.pxToDesignRounded(legoContext, pageY));
                            touchData.put("locationX", DisplayUtil.pxToDesignRounded(legoContext, (int) event.getX(i)));
                            touchData.put("locationY", DisplayUtil.pxToDesignRounded(legoContext, (int) event.getY(i)));
                            touchList.put(touchData);
                        }
                        // The script receives one node of the form {targetTouches: [...]}, with
                        // one entry per active pointer, plus the PropagationContainer entry.
                        JSONObject eventParams = new JSONObject();
                        eventParams.put("targetTouches", touchList);
                        Parser.Node eventParamsNode = buildPropagationNode(eventParams, propagationContainer);
                        params.add(eventParamsNode);
                        switch (event.getActionMasked()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_POINTER_DOWN:
                                if (touchStart != null) {
                                    legoContext.getScriptEngine().evaluateNodeWithList(touchStart, params);
                                }
                                downPoint = new TouchPoint(event.getX(), event.getY());
                                break;
                            case MotionEvent.ACTION_POINTER_UP:
                            case MotionEvent.ACTION_UP:
                                if (touchEnd != null) {
                                    legoContext.getScriptEngine().evaluateNodeWithList(touchEnd, params);
                                }
                                // A null downPoint counts as within slop, so an up event with no
                                // recorded down still triggers a click.
                                upPoint = new TouchPoint(event.getX(), event.getY());
                                // 不要因为滑动触发事件
                                if (TouchPoint.isWithinSlop(downPoint, upPoint, touchSlop)) {
                                    // 因为consume后不触发Click故手动触发
                                    mView.callOnClick();
                                }
                                break;
                            case MotionEvent.ACTION_MOVE:
                                if (touchMove != null) {
                                    legoContext.getScriptEngine().evaluateNodeWithList(touchMove, params);
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                                if (touchCancel != null) {
                                    legoContext.getScriptEngine().evaluateNodeWithList(touchCancel, params);
                                }
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        legoContext.getLogger().e("OnTouchListener", "lego OnTouch Error");
                    }
                    if (attrModel.bubbleEvent) {
                        bubbleHelper.dispatchTouchToParent(event);
                    }
                    // With no KEY_Propagation in the container, the event is consumed and
                    // interception is left unchanged. True returns false (not consumed) and, with
                    // touchPassThrough, re-allows parent interception. False keeps the event
                    // consumed and, without touchPassThrough, stops the parent from intercepting.
                    if (propagationContainer.has(KEY_Propagation)) {
                        if (propagationContainer.optBoolean(KEY_Propagation)) {
                            if (BaseComponent.this.attr.touchPassThrough && getTouchHostView().getParent() != null) {
                                getTouchHostView().getParent().requestDisallowInterceptTouchEvent(false);
                            }
                            return false;
                        } else {
                            if ((!BaseComponent.this.attr.touchPassThrough && getTouchHostView().getParent() != null)) {
                                getTouchHostView().getParent().requestDisallowInterceptTouchEvent(true);
                            }
                        }
                    }

                    return true;
                }
            });
        }
        return true;
    }

    /**
     * 将事件参数转换为节点，并附带可由脚本写入的PropagationContainer
     */
    private Parser.Node buildPropagationNode(JSONObject eventParams, Object container) {
        // The event JSON is converted to a node and the container is attached under
        // PropagationContainer, so the script gets both the touch data and a place to write its
        // propagation choice.
        Parser.Node node = com.valdanor.el.v8.bridge.ValueConverter.jsonToNode(eventParams);
        SafeCalls.put(node.getHashMap(), new Parser.Node("PropagationContainer"), Parser.Node.fromObject(container));
        return node;
    }

    private static boolean hasTouchHandlers(Parser.Node start, Parser.Node end, Parser.Node move, Parser.Node cancel) {
        return start != null || end != null || move != null || cancel != null;
    }


    /**
     * Position snapshot of the first pointer, used only to tell a tap from a drag.
     */
    static class TouchPoint {
        float x;
        float y;

        public TouchPoint(float x, float y) {
            this.x = x;
            this.y = y;
        }

        /**
         * A missing point counts as within slop. The result is true only if both deltas are below
         * touchSlop. For example, with slop 8, a move of (20, 3) returns false.
         */
        public static boolean isWithinSlop(TouchPoint down, TouchPoint up, int touchSlop) {
            if (down == null || up == null) {
                return true;
            }
            float xDelta = Math.abs(down.x - up.x);
            float yDelta = Math.abs(down.y - up.y);
            return xDelta < touchSlop && yDelta < touchSlop;
        }
    }

    /**
     * A null array, or one shorter than index + 1, yields the default: for flex [2], index 0 gives
     * 2 and index 1 gives the default.
     */
    private static float getFloatOrDefault(float[] fArray, int index, float def) {
        return (fArray != null && fArray.length > index) ? SafeCalls.floatAt(fArray, index) : def;
    }

    /**
     * These group tests are used by clearAttribute to skip resetting the background while the new
     * model still sets some other background source.
     */
    protected static boolean hasBackgroundColor(IntSet orderSet) {
        return orderSet.contains(16);
    }

    protected static boolean hasBorder(IntSet orderSet) {
        return orderSet.contains(55)
                || orderSet.contains(56)
                || orderSet.contains(57)
                || orderSet.contains(58)
                || orderSet.contains(59)
                || orderSet.contains(60);
    }

    protected static boolean hasGradient(IntSet orderSet) {
        return orderSet.contains(67)
                || orderSet.contains(68)
                || orderSet.contains(69);
    }

    protected static boolean hasLinearGradient(IntSet orderSet) {
        return orderSet.contains(220)
                || orderSet.contains(221)
                || orderSet.contains(222);
    }

    /**
     * 应用组件绑定参数到view上
     *
     * @param attrModel 属性配置
     * @param applyOrders 指定需要应用到view上的属性
     */
    public void applyAttribute(final StyleState attrModel, final IntSet applyOrders) {
        // A null model does nothing. Each key in applyOrders is handled once, in IntSet order.
        // Grouped keys run their handler once per pass through the local flags, and the collected
        // layout changes are pushed at the end.
        if (attrModel == null) {
            return;
        }
        ViewGroup.LayoutParams _params;
        // Existing FlexLayoutParams are changed in place. Otherwise new defaults are created and
        // stored in mCacheForCreate, but they reach the view only if needRefreshYoga becomes true.
        boolean hasLayoutParams = mView.getLayoutParams() != null;
        if (hasLayoutParams && mView.getLayoutParams() instanceof YogaFlexLayout.FlexLayoutParams) {
            _params = (YogaFlexLayout.FlexLayoutParams) mView.getLayoutParams();
        } else {
            _params = mCacheForCreate = YogaComponent.createDefaultLayoutParams();
        }
        final YogaFlexLayout.FlexLayoutParams params = (YogaFlexLayout.FlexLayoutParams) _params;
        boolean needRefreshYoga = false;
        boolean handlePadding = false;
        boolean handleBackground = false;
        boolean handleGradient = false;
        boolean handleLinearGradient = false;
        boolean handleOnClick = false;
        boolean handleTouch = false;
        boolean handleTrack = false;
        boolean handleLayoutAnimation = false;

        final int[] keys = applyOrders.toArray();
        final int count = keys.length;
        for (int i = 0; i < count; i++) {
            final int key = SafeCalls.intAt(keys, i);
            switch (key) {
                case 35:
                    // Key 35 installs the click listener only when the onClick node is defined,
                    // while key 206 installs it unconditionally.
                    if (attrModel.onClick.type != Parser.Node.TYPE_UNDEFINED && !handleOnClick) {
                        handleOnClick = handleOnClick(attrModel);
                    }
                    break;
                case 206:
                    if (!handleOnClick) {
                        handleOnClick = handleOnClick(attrModel);
                    }
                    break;
                case 271:
                    mView.setContentDescription(attrModel.accessibilityLabel);
                    break;
                case 308: {
                    // The same value is stored twice: as the plain tag and under the host-provided
                    // view id.
                    mView.setTag(attrModel.domEvent);
                    mView.setTag(LegoDependency.getHost().getGoTopViewId(), attrModel.domEvent);
                    break;
                }
                case 312:
                    addDrawListener(attrModel);
                    break;
                case 64:
                case 191:
                case 192:
                case 193:
                case 194:
                    // Any of these keys calls applyLayoutAnimation once per pass; that method only
                    // logs and shows a toast.
                    if (!handleLayoutAnimation) {
                        applyLayoutAnimation(attrModel);
                        handleLayoutAnimation = true;
                    }
                    break;
                case 65:
                    setupRef(attrModel);
                    break;
                case 239: {
                    // A positive distance is scaled by density and SQRT_FIVE, for example 100 at
                    // density 2 gives about 447.2. Zero or negative falls back to
                    // CAMERA_DISTANCE_MAX.
                    mView.setCameraDistance(attrModel.cameraDistance > 0 ? (attrModel.cameraDistance * legoContext.getContext().getResources().getDisplayMetrics().density * SQRT_FIVE) : CAMERA_DISTANCE_MAX);
                    break;
                }
                case 240:
                    // The plain tag holds an Integer, while the keyed tag holds its String form,
                    // so readers of each tag must expect the matching type.
                    mView.setTag(Integer.valueOf(attrModel.domEventCode));
                    mView.setTag(LegoDependency.getHost().getGoTopViewId(), String.valueOf(attrModel.domEventCode));
                    break;
                case 0:
                case 1:
                    if (!handleTrack) {
                        handleTrack = handleTrack(attrModel);
                    }
                    break;
                case 2:
                    // The numbers passed to putFloat and putString are Yoga param keys, not
                    // style keys. The pixel width is also written to the standard width field for
                    // parents that read plain LayoutParams.
                    params.putFloat(55, attrModel.width);
                    params.width = (int) attrModel.width;
                    needRefreshYoga = true;
                    break;
                case 3:
                    // Percent values become strings through float concatenation, so 50 becomes
                    // "50.0%".
                    params.putString(55, attrModel.widthPercent + "%");
                    needRefreshYoga = true;
                    break;
                case 4:
                    params.putFloat(32, attrModel.maxWidth);
                    needRefreshYoga = true;
                    break;
                case 5:
                    // Float.MAX_VALUE marks an unset max percent. The min percents use
                    // Float.MIN_VALUE, the smallest positive float and not a negative number, as
                    // their unset mark.
                    if (attrModel.maxWidthPercent != Float.MAX_VALUE) {
                        params.putString(32, attrModel.maxWidthPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 6:
                    // Minimum width is also set on the view itself; clearing key 6 resets it to 0.
                    mView.setMinimumWidth((int) attrModel.minWidth);
                    params.putFloat(34, attrModel.minWidth);
                    needRefreshYoga = true;
                    break;
                case 7:
                    if (attrModel.minWidthPercent != Float.MIN_VALUE) {
                        params.putString(34, attrModel.minWidthPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 8:
                    params.putFloat(20, attrModel.height);
                    params.height = (int) attrModel.height;
                    needRefreshYoga = true;
                    break;
                case 9:
                    params.putString(20, attrModel.heightPercent + "%");
                    needRefreshYoga = true;
                    break;
                case 10:
                    params.putFloat(31, attrModel.maxHeight);
                    needRefreshYoga = true;
                    break;
                case 11:
                    if (attrModel.maxHeightPercent != Float.MAX_VALUE) {
                        params.putString(31, attrModel.maxHeightPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 12:
                    params.putFloat(33, attrModel.minHeight);
                    needRefreshYoga = true;
                    break;
                case 13:
                    if (attrModel.minHeightPercent != Float.MIN_VALUE) {
                        params.putString(33, attrModel.minHeightPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 14:
                    SafeCalls.setVisibility(mView, attrModel.visibility);
                    needRefreshYoga = true;
                    break;
                case 15:
                    mView.setAlpha(attrModel.opacity);
                    break;
                case 16:
                    // The OR keeps the flag true. Each background builder applies corners and
                    // stroke itself, so whichever builder runs last in a pass still draws the
                    // border.
                    handleBackground |= handleBackground(attrModel);
                    break;
                case 17:
                    params.putFloat(26, attrModel.marginLeft);
                    needRefreshYoga = true;
                    break;
                case 18:
                    params.putFloat(29, attrModel.marginTop);
                    needRefreshYoga = true;
                    break;
                case 19:
                    params.putFloat(27, attrModel.marginRight);
                    needRefreshYoga = true;
                    break;
                case 20:
                    params.putFloat(23, attrModel.marginBottom);
                    needRefreshYoga = true;
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                    if (!handlePadding) {
                        handlePadding = handlePadding(attrModel);
                        needRefreshYoga = true;
                    }
                    break;
                case 25:
                    // The position type enum is stored as its int value in a float param.
                    params.putFloat(53, attrModel.positionType.intValue());
                    needRefreshYoga = true;
                    break;
                case 26:
                    // Position values equal to this sentinel are skipped, so the corresponding
                    // Yoga param keeps its previous value.
                    if (attrModel.positionLeft != -2.1474836E9F) {
                        params.putFloat(49, attrModel.positionLeft);
                        needRefreshYoga = true;
                    }
                    break;
                case 27:
                    if (attrModel.positionTop != -2.1474836E9F) {
                        params.putFloat(52, attrModel.positionTop);
                        needRefreshYoga = true;
                    }
                    break;
                case 28:
                    if (attrModel.positionRight != -2.1474836E9F) {
                        params.putFloat(50, attrModel.positionRight);
                        needRefreshYoga = true;
                    }
                    break;
                case 29:
                    if (attrModel.positionBottom != -2.1474836E9F) {
                        params.putFloat(46, attrModel.positionBottom);
                        needRefreshYoga = true;
                    }
                    break;
                case 30: {
                    // Missing flex slots take the defaults 0, 1 and -1. For flex [2, 0] the first
                    // two params become 2 and 0, and param 16 is not written, so an earlier value
                    // stays.
                    params.putFloat(18, getFloatOrDefault(attrModel.flex, 0, 0f));
                    params.putFloat(19, getFloatOrDefault(attrModel.flex, 1, 1f));
                    float b = getFloatOrDefault(attrModel.flex, 2, -1f);
                    if (b != -1) {
                        params.putFloat(16, b);
                    }
                    needRefreshYoga = true;
                    break;
                }
                case 31: {
                    params.putFloat(2, attrModel.alignSelf.intValue());
                    needRefreshYoga = true;
                    break;
                }
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                    // Border keys build a transparent drawable only if no background was built
                    // earlier in this pass.
                    if (!handleBackground) {
                        handleBackground = handleBorder(attrModel);
                    }
                    break;
                case 67:
                case 68:
                case 69:
                    if (!handleGradient) {
                        handleGradient = handleGradient(attrModel);
                        handleBackground |= handleGradient;
                    }
                    break;
                case 71:
                    if (!FloatUtils.isNaNValue(attrModel.marginLeftPercent)) {
                        params.putString(26, attrModel.marginLeftPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 72:
                    if (!FloatUtils.isNaNValue(attrModel.marginTopPercent)) {
                        params.putString(29, attrModel.marginTopPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 73:
                    if (!FloatUtils.isNaNValue(attrModel.marginRightPercent)) {
                        params.putString(27, attrModel.marginRightPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 74:
                    if (!FloatUtils.isNaNValue(attrModel.marginBottomPercent)) {
                        params.putString(23, attrModel.marginBottomPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 75:
                    // Percentage padding is written only when this component is a YogaComponent;
                    // other components ignore keys 75 to 78.
                    if (this instanceof YogaComponent) {
                        if (!FloatUtils.isNaNValue(attrModel.paddingLeftPercent)) {
                            params.putString(40, attrModel.paddingLeftPercent + "%");
                            needRefreshYoga = true;
                        }
                    }
                    break;
                case 76:
                    if (this instanceof YogaComponent) {
                        if (!FloatUtils.isNaNValue(attrModel.paddingTopPercent)) {
                            params.putString(43, attrModel.paddingTopPercent + "%");
                            needRefreshYoga = true;
                        }
                    }
                    break;
                case 77:
                    if (this instanceof YogaComponent) {
                        if (!FloatUtils.isNaNValue(attrModel.paddingRightPercent)) {
                            params.putString(41, attrModel.paddingRightPercent + "%");
                            needRefreshYoga = true;
                        }
                    }
                    break;
                case 78:
                    if (this instanceof YogaComponent) {
                        if (!FloatUtils.isNaNValue(attrModel.paddingBottomPercent)) {
                            params.putString(37, attrModel.paddingBottomPercent + "%");
                            needRefreshYoga = true;
                        }
                    }
                    break;
                case 79:
                    if (attrModel.positionLeftPercent != Float.MIN_VALUE) {
                        params.putString(49, attrModel.positionLeftPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 80:
                    if (attrModel.positionTopPercent != Float.MIN_VALUE) {
                        params.putString(52, attrModel.positionTopPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 81:
                    if (attrModel.positionRightPercent != Float.MIN_VALUE) {
                        params.putString(50, attrModel.positionRightPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 82:
                    if (attrModel.positionBottomPercent != Float.MIN_VALUE) {
                        params.putString(46, attrModel.positionBottomPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 83:
                    // A ratio of zero or below is not written, so any earlier ratio param stays.
                    if (attrModel.aspectRatio > 0F) {
                        params.putFloat(3, attrModel.aspectRatio);
                        needRefreshYoga = true;
                    }
                    break;
                case 84:
                    setTransform(attrModel);
                    break;
                case 85:
                    if (attrModel.flexBasisPercent != Float.MIN_VALUE) {
                        params.putString(16, attrModel.flexBasisPercent + "%");
                        needRefreshYoga = true;
                    }
                    break;
                case 93:
                case 94:
                case 95:
                case 96:
                    if (!handleTouch) {
                        handleTouch = handleTouch(attrModel);
                    }
                    break;
                case 220:
                case 221:
                case 222: {
                    if (!handleLinearGradient) {
                        handleLinearGradient = handleLinearGradient(attrModel);
                        handleBackground |= handleLinearGradient;
                    }
                    break;
                }
                case 223: {
                    handleZIndex(attrModel);
                    break;
                }
                default:
                    break;
            }
        }

        // Under a scroll node parent, only the plain width or height is copied, with width taking
        // precedence when both keys are present. The Yoga refresh is skipped, and this applies
        // only when the view already had layout params.
        if ((getParent() instanceof VerticalScrollNode || getParent() instanceof HorizontalScrollNode) && hasLayoutParams && needRefreshYoga) {
            ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
            if (layoutParams != null) {
                if (applyOrders.contains(2)) {
                    layoutParams.width = (int) attrModel.width;
                } else if (applyOrders.contains(8)) {
                    layoutParams.height = (int) attrModel.height;
                }
                mView.setLayoutParams(layoutParams);
            }
            needRefreshYoga = false;
        }

        if (needRefreshYoga) {
            // Layout params must be set before applyYogaPara, because it reads them back from the
            // view.
            mView.setLayoutParams(params);
            applyYogaPara();
        }

    }

    private boolean handleLinearGradient(StyleState attrModel) {
        // A linear-gradient drawable is built only when both the colours (221) and their stop
        // positions (222) are set. It still returns true, so a later 220 to 222 key in the same
        // pass will not retry.
        if (attrModel.setProps.contains(221)
                && attrModel.setProps.contains(222)) {
            LinearGradientDrawable background = new LinearGradientDrawable();
            background.setGradient(attrModel.linearGradient);
            background.setGradientColors(attrModel.linearGradientColors, attrModel.linearGradientPositions);
            applyCornerAndStroke(background, attrModel);
            setBackgroundDrawable(background);
        }
        return true;
    }

    protected boolean handleTrack(StyleState attrModel) {
        // Key 0 supplies both the parsed JSON and its source text, and key 1 supplies the type.
        // Absent keys clear the values to null and 0.
        trackData = attrModel.setProps.contains(0) ? attrModel.jsonCache : null;
        trackType = attrModel.setProps.contains(1) ? attrModel.trackClickType : 0;
        trackJson = attrModel.setProps.contains(0) ? attrModel.jsonSource : null;
        // An impression is sent only for types 3 and 4, and not when a service config exists and
        // is not showing loading; the raw text is preferred over the parsed JSON.
        if (!(legoContext.serviceConfig != null && !legoContext.serviceConfig.isShowLoading())) {
            if (trackType == 3 || trackType == 4) {
                String trackText = resolveTrackText(trackJson, trackData);
                if (trackText != null) {
                    LegoDependency.getHost().trackImpression(legoContext, trackText);
                }
            }
        }
        return true;
    }

    /**
     * 客户端埋点
     */
    protected void trackClick() {
        // Parsing happens first so a raw string can still yield data. Types 2 and 3, or a service
        // config that is not showing loading, stop the report; the debug log appears only when the
        // host accepts the click.
        parseTrackData();
        if (trackData != null) {
            if (trackType == 2) {
                return;
            }

            if (trackType == 3) {
                return;
            }

            if ((legoContext.serviceConfig != null && !legoContext.serviceConfig.isShowLoading())) {
                return;
            }

            if (!LegoDependency.getHost().trackClick(legoContext, trackData)) {
                return;
            }

            if (LegoDependency.getHost().isDebugEnabled()) {
                Log.d("LegoTrackClick", trackData.toString());
            }
        }
    }

    private void parseTrackData() {
        // A parse failure is swallowed and leaves trackData null, so parsing is retried on the
        // next click.
        if (trackData == null) {
            try {
                trackData = trackJson == null ? null : new JSONObject(trackJson);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Returns the raw source if present, otherwise the JSON's toString, or null when both are
     * null.
     */
    private static String resolveTrackText(String trackText, JSONObject trackData) {
        if (trackText == null) {
            return trackData == null ? null : trackData.toString();
        }
        return trackText;
    }

    protected void applyYogaPara() {
        // Only a YogaFlexLayout parent is updated; with any other parent, or none, the new params
        // wait on the view until it is attached.
        if (mView.getParent() == null
                || !(mView.getParent() instanceof YogaFlexLayout)) {
            return;
        }
        YogaFlexLayout parent = (YogaFlexLayout) mView.getParent();
        parent.attachChild((YogaFlexLayout.FlexLayoutParams) mView.getLayoutParams(), mView);
    }

    /**
     * {@link #clearAttribute(IntSet, IntSet)}会使用YogaParam
     */
    protected void clearYogaPara(List<Integer> clearKey) {
        // The removed Yoga param keys collected by clearAttribute are passed to the parent so it
        // can drop them for this view.
        if (mView.getParent() == null
                || !(mView.getParent() instanceof YogaFlexLayout)) {
            return;
        }
        YogaFlexLayout parent = (YogaFlexLayout) mView.getParent();
        parent.setChildOrder(clearKey, mView);
    }

    protected boolean handleBackground(final StyleState attrModel) {
        // A new GradientDrawable is built each call and replaces the whole background, including
        // any gradient set earlier.
        GradientDrawable background = new GradientDrawable();
        background.setColor(attrModel.backgroundColor);
        applyCornerAndStroke(background, attrModel);
        setBackgroundDrawable(background);
        return true;
    }

    protected boolean handleBorder(final StyleState attrModel) {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.TRANSPARENT);
        applyCornerAndStroke(background, attrModel);
        setBackgroundDrawable(background);
        return true;
    }

    protected boolean handleGradient(final StyleState attrModel) {
        // Both colour keys are required. If either is missing, or both colours are 0, the existing
        // background is kept, yet the method still reports success so the pass does not retry.
        if (!attrModel.setProps.contains(67) || !attrModel.setProps.contains(68)) {
            return true;
        }
        GradientDrawable background = new GradientDrawable();
        int startColor = attrModel.gradientStartColor;
        int endColor = attrModel.gradientEndColor;
        // Without key 69 the angle is 0, which toGradientOrientation maps to BOTTOM_TOP.
        int angle = attrModel.setProps.contains(69) ? attrModel.gradientAngle : 0;
        if (startColor != 0 || endColor != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                background.setColors(new int[]{startColor, endColor});
                background.setOrientation(toGradientOrientation(angle));
            } else {
                background = new GradientDrawable(toGradientOrientation(angle),
                        new int[]{startColor, endColor});
            }
            applyCornerAndStroke(background, attrModel);
            setBackgroundDrawable(background);
        }
        return true;
    }

    protected boolean handlePadding(final StyleState model) {
        // Unset sides count as 0. For YogaFlexLayout views the four values go to setBorderRadius;
        // other views get padding truncated to int, so 3.9 becomes 3.
        float paddingLeft = model.setProps.contains(21) ? model.paddingLeft : 0;
        float paddingTop = model.setProps.contains(22) ? model.paddingTop : 0;
        float paddingRight = model.setProps.contains(23) ? model.paddingRight : 0;
        float paddingBottom = model.setProps.contains(24) ? model.paddingBottom : 0;
        if (mView instanceof YogaFlexLayout) {
            ((YogaFlexLayout) mView).setBorderRadius(paddingLeft, paddingTop, paddingRight,
                    paddingBottom);
        } else {
            mView.setPadding((int) paddingLeft, (int) paddingTop, (int) paddingRight,
                    (int) paddingBottom);
        }
        return true;
    }

    /**
     * @param toRemoves 需要移除的属性key
     * @param attrs 新的属性key, 用以和toRemoves比较, 如果新的属性key和toRemoves有相同,那么就不去移除(因为重新赋值可以保证属性被覆盖)
     */
    protected void clearAttribute(IntSet toRemoves, IntSet attrs) {
        // Resets each removed key to its default and collects the Yoga param keys to drop. Grouped
        // resets are skipped when the new key set still contains a member of the group, because
        // the following setAttribute rewrites that group anyway.
        ViewGroup.LayoutParams _params;
        boolean hasLayoutParams = mView.getLayoutParams() != null;
        if (hasLayoutParams && mView.getLayoutParams() instanceof YogaFlexLayout.FlexLayoutParams) {
            _params = (YogaFlexLayout.FlexLayoutParams) mView.getLayoutParams();
        } else {
            _params = mCacheForCreate = YogaComponent.createDefaultLayoutParams();
        }
        final YogaFlexLayout.FlexLayoutParams params = (YogaFlexLayout.FlexLayoutParams) _params;
        boolean needRefreshYoga = false;
        boolean handlePadding = false;
        boolean handleBackground = false;
        boolean handleOnClick = false;
        boolean handleTouch = false;
        boolean handleTrack = false;
        boolean handleAnimation = false;

        List<Integer> removeParams = new LinkedList<>();

        final int[] keys = toRemoves.toArray();
        for (final int key : keys) {
            switch (key) {
                case 0:
                case 1:
                    if (!handleTrack) {
                        // The || short-circuits, so clearTrack runs only when neither key 0 nor
                        // key 1 remains set.
                        handleTrack = attrs.contains(1) || attrs.contains(0) || clearTrack();
                    }
                    break;
                case 2:
                case 3:
                    // Width and width percent share the same Yoga key, so removing either one
                    // drops both. When the other key is still set, the setAttribute that follows
                    // in diffAttribute writes it back.
                    params.remove(55);
                    removeParams.add(55);
                    needRefreshYoga = true;
                    break;
                case 4:
                case 5:
                    params.remove(32);
                    removeParams.add(32);
                    needRefreshYoga = true;
                    break;
                case 6:
                    mView.setMinimumWidth(0);
                    params.remove(34);
                    removeParams.add(34);
                    needRefreshYoga = true;
                    break;
                case 7:
                    params.remove(34);
                    removeParams.add(34);
                    needRefreshYoga = true;
                    break;
                case 8:
                case 9:
                    params.remove(20);
                    removeParams.add(20);
                    needRefreshYoga = true;
                    break;
                case 10:
                case 11:
                    params.remove(31);
                    removeParams.add(31);
                    needRefreshYoga = true;
                    break;
                case 12:
                case 13:
                    params.remove(33);
                    removeParams.add(33);
                    needRefreshYoga = true;
                    break;
                case 14:
                    // 0 is View.VISIBLE, the default visibility of a new view.
                    SafeCalls.setVisibility(mView, 0);
                    needRefreshYoga = true;
                    break;
                case 15:
                    mView.setAlpha(1F);
                    break;
                case 16:
                    if (!handleBackground) {
                        // clearBackground also resets padding, so it runs only when no border or
                        // gradient key remains in the new set.
                        handleBackground = hasBorder(attrs)
                                || hasLinearGradient(attrs)
                                || hasGradient(attrs)
                                || clearBackground();
                    }
                    break;
                case 17:
                    params.remove(26);
                    removeParams.add(26);
                    needRefreshYoga = true;
                    break;
                case 18:
                    params.remove(29);
                    removeParams.add(29);
                    needRefreshYoga = true;
                    break;
                case 19:
                    params.remove(27);
                    removeParams.add(27);
                    needRefreshYoga = true;
                    break;
                case 20:
                    params.remove(23);
                    removeParams.add(23);
                    needRefreshYoga = true;
                    break;
                case 21:
                case 22:
                case 23:
                case 24:
                    if (!handlePadding) {
                        handlePadding = attrs.contains(21)
                                || attrs.contains(22)
                                || attrs.contains(23)
                                || attrs.contains(24)
                                || clearPadding();
                    }
                    break;
                case 25:
                    params.remove(53);
                    removeParams.add(53);
                    needRefreshYoga = true;
                    break;
                case 26:
                    params.remove(49);
                    removeParams.add(49);
                    needRefreshYoga = true;
                    break;
                case 27:
                    params.remove(52);
                    removeParams.add(52);
                    needRefreshYoga = true;
                    break;
                case 28:
                    params.remove(50);
                    removeParams.add(50);
                    needRefreshYoga = true;
                    break;
                case 29:
                    params.remove(46);
                    removeParams.add(46);
                    needRefreshYoga = true;
                    break;
                case 30: {
                    params.remove(18);
                    params.remove(19);
                    params.remove(16);
                    removeParams.add(18);
                    removeParams.add(19);
                    removeParams.add(16);
                    needRefreshYoga = true;
                    break;
                }
                case 31: {
                    params.remove(2);
                    removeParams.add(2);
                    needRefreshYoga = true;
                    break;
                }
                case 64:
                case 191:
                case 192:
                case 193:
                case 194:
                    // Clearing animation keys only logs, once per pass; nothing on the view is
                    // undone.
                    if (!handleAnimation) {
                        warnAnimationUnsupported();
                        handleAnimation = true;
                    }
                    break;
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                case 60:
                    if (!handleBackground) {
                        handleBackground = hasBackgroundColor(attrs)
                                || hasLinearGradient(attrs)
                                || hasGradient(attrs)
                                || clearBackground();
                    }
                    break;
                case 67:
                case 68:
                case 69:
                    if (!handleBackground) {
                        handleBackground = hasBackgroundColor(attrs)
                                || hasLinearGradient(attrs)
                                || hasBorder(attrs)
                                || clearBackground();
                    }
                    break;
                case 220:
                case 221:
                case 222:
                    if (!handleBackground) {
                        handleBackground = hasBackgroundColor(attrs)
                                || hasBorder(attrs)
                                || hasGradient(attrs)
                                || clearBackground();
                    }
                    break;
                case 35:
                case 206:
                    if (!handleOnClick) {
                        handleOnClick = clearOnClick();
                    }
                    break;
                case 240:
                    // Keys 240 and 308 share the same two tag slots, so clearing either one
                    // empties both.
                    mView.setTag(null);
                    mView.setTag(LegoDependency.getHost().getGoTopViewId(), null);
                    break;
                case 308:
                    mView.setTag(null);
                    mView.setTag(LegoDependency.getHost().getGoTopViewId(), null);
                    break;
                case 312:
                    removeDrawListener();
                    break;
                case 239: {
                    mView.setCameraDistance(CAMERA_DISTANCE_MAX);
                    break;
                }
                case 65:
                    clearRef();
                    break;
                case 71:
                    params.remove(26);
                    removeParams.add(26);
                    needRefreshYoga = true;
                    break;
                case 72:
                    params.remove(29);
                    removeParams.add(29);
                    needRefreshYoga = true;
                    break;
                case 73:
                    params.remove(27);
                    removeParams.add(27);
                    needRefreshYoga = true;
                    break;
                case 74:
                    params.remove(23);
                    removeParams.add(23);
                    needRefreshYoga = true;
                    break;
                case 75:
                    params.remove(40);
                    removeParams.add(40);
                    needRefreshYoga = true;
                    break;
                case 76:
                    params.remove(43);
                    removeParams.add(43);
                    needRefreshYoga = true;
                    break;
                case 77:
                    params.remove(41);
                    removeParams.add(41);
                    needRefreshYoga = true;
                    break;
                case 78:
                    params.remove(37);
                    removeParams.add(37);
                    needRefreshYoga = true;
                    break;
                case 79:
                    params.remove(49);
                    removeParams.add(49);
                    needRefreshYoga = true;
                    break;
                case 80:
                    params.remove(52);
                    removeParams.add(52);
                    needRefreshYoga = true;
                    break;
                case 81:
                    params.remove(50);
                    removeParams.add(50);
                    needRefreshYoga = true;
                    break;
                case 82:
                    params.remove(46);
                    removeParams.add(46);
                    needRefreshYoga = true;
                    break;
                case 83:
                    params.remove(3);
                    removeParams.add(3);
                    needRefreshYoga = true;
                    break;
                case 85:
                    params.remove(16);
                    removeParams.add(16);
                    needRefreshYoga = true;
                    break;
                case 93:
                case 94:
                case 95:
                case 96:
                    if (!handleTouch) {
                        handleTouch = clearTouch();
                    }
                    break;
                case 223: {
                    clearZIndex();
                    break;
                }
                default:
                    break;
            }
        }

        // Under a scroll node parent, the removed width or height is reset to WRAP_CONTENT, with
        // width taking precedence, and the Yoga refresh is skipped.
        if ((getParent() instanceof VerticalScrollNode || getParent() instanceof HorizontalScrollNode) && hasLayoutParams && needRefreshYoga) {
            ViewGroup.LayoutParams layoutParams = mView.getLayoutParams();
            if (layoutParams != null) {
                if (toRemoves.contains(2)) {
                    layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                } else if (toRemoves.contains(8)) {
                    layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                mView.setLayoutParams(layoutParams);
            }
            needRefreshYoga = false;
        }

        if (needRefreshYoga) {
            mView.setLayoutParams(params);
            clearYogaPara(removeParams);
        }
    }

    protected boolean clearOnClick() {
        // setOnClickListener marks a view clickable, so setClickable(false) must come after it to
        // leave the view non-clickable.
        if (mView.isClickable() || mView.hasOnClickListeners()) {
            mView.setOnClickListener(null);
            mView.setClickable(false);
        }
        return true;
    }

    protected boolean clearTouch() {
        getTouchHostView().setOnTouchListener(null);
        return true;
    }

    /**
     * handleTouch and clearTouch both use this view; an override must return the same view each
     * time, or the old listener is not removed.
     */
    protected View getTouchHostView() {
        return mView;
    }

    protected boolean clearTrack() {
        trackData = null;
        trackJson = null;
        trackType = 0;
        return true;
    }

    protected boolean clearPadding() {
        if (mView instanceof YogaFlexLayout) {
            ((YogaFlexLayout) mView).setBorderRadius(0, 0, 0, 0);
        } else {
            mView.setPadding(0, 0, 0, 0);
        }
        return true;
    }

    private boolean clearBackground() {
        // Clearing the background also resets padding through clearPadding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mView.setBackground(null);
        } else {
            mView.setBackgroundDrawable(null);
        }
        clearPadding();
        return true;
    }

    private void warnAnimationUnsupported() {
        LegoLog.info(TAG, "不支持声明式动画");
    }

    /**
     * Only multiples of 45 from 0 to 315 are mapped; any other angle, such as 30 or 360, falls
     * back to BOTTOM_TOP.
     */
    private static GradientDrawable.Orientation toGradientOrientation(final int angle) {
        switch (angle) {
            case 0:
                return GradientDrawable.Orientation.BOTTOM_TOP;
            case 45:
                return GradientDrawable.Orientation.BL_TR;
            case 90:
                return GradientDrawable.Orientation.LEFT_RIGHT;
            case 135:
                return GradientDrawable.Orientation.TL_BR;
            case 180:
                return GradientDrawable.Orientation.TOP_BOTTOM;
            case 225:
                return GradientDrawable.Orientation.TR_BL;
            case 270:
                return GradientDrawable.Orientation.RIGHT_LEFT;
            case 315:
                return GradientDrawable.Orientation.BR_TL;
            default:
                return GradientDrawable.Orientation.BOTTOM_TOP;
        }
    }

    protected void setBackgroundDrawable(Drawable drawable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            mView.setBackground(drawable);
        } else {
            mView.setBackgroundDrawable(drawable);
        }
    }

    public ComponentGroup getParent() {
        return mParent;
    }

    public void setParent(ComponentGroup parent) {
        mParent = parent;
    }

    /**
     * 从原本的父节点中移除
     */
    public void removeSelfFromParent() {
        // The parent is asked to remove this component's view before the link is nulled; with no
        // parent, nothing happens.
        if (mParent == null) {
            return;
        }
        mParent.removeChildView(this);
        mParent = null;
    }

    protected abstract NodeDescription getNodeDescription();

    public String nodeName() {
        // The tag name from getNodeDescription is also used as the XML element name in
        // createElement.
        return getNodeDescription().tagName;
    }

    public Node getOriginNode() {
        return originNode;
    }

    public final YogaFlexLayout.FlexLayoutParams getCacheLayoutParams() {
        return mCacheForCreate;
    }

    /**
     * @return view
     */
    public T getView() {
        return mView;
    }

    public static class NodeDescription {
        String tagName;
        int flags;

        public NodeDescription(String tagName, int flags) {
            this.tagName = tagName;
            this.flags = flags;
        }
    }

    public void replaceWith(List<BaseComponent> children) {
        // The children are inserted before this component, which then leaves the parent; without a
        // parent both steps return early and nothing changes.
        before(children, false);
        removeSelfFromParent();
    }

    public void addChildComponentBatch(BaseComponent<?>[] components) {

    }

    public void applyLayoutAnimation(StyleState attrModel) {
        warnAnimationUnsupported();
        LegoLog.info(TAG, "不支持声明式动画");
        legoContext.getErrorHandler().showToast(legoContext, legoContext.getContext(), 1002, "不支持声明式动画");
    }

    protected void onBubbleTouchEvent(MotionEvent event) {
        // Called on an ancestor when a descendant bubbles an event. It handles the event, then
        // passes it further up only if its own attr asks, so attr must be non-null here.
        bubbleHelper.handleTouch(event);
        if (attr.bubbleEvent) {
            bubbleHelper.dispatchTouchToParent(event);
        }
    }

    protected void onBubbleClick() {
        bubbleHelper.handleClick();
        if (attr.bubbleEvent) {
            bubbleHelper.dispatchClickToParent();
        }
    }

    public boolean isReused() {
        return reused;
    }

    public void setReused(boolean reused) {
        this.reused = reused;
    }

    public void applyTransform(StyleState attrModel) {
        // A null transform state does nothing. The maximum camera distance is set only on the
        // first call; a later key 239 in applyAttribute can replace it.
        if (attrModel == null) {
            return;
        }
        if (pendingCameraDistance) {
            pendingCameraDistance = false;
            mView.setCameraDistance(CAMERA_DISTANCE_MAX);
        }
        final int[] keys = attrModel.setProps.toArray();
        final int count = keys.length;
        for (int i = 0; i < count; i++) {
            final int key = SafeCalls.intAt(keys, i);
            switch (key) {
                case 183:
                    mView.setTranslationX(attrModel.translateX);
                    break;
                case 184:
                    mView.setTranslationY(attrModel.translateY);
                    break;
                case 185:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mView.setTranslationZ(attrModel.translateZ);
                    }
                    break;
                case 186:
                    mView.setScaleX(attrModel.scaleX);
                    break;
                case 187:
                    mView.setScaleY(attrModel.scaleY);
                    break;
                case 188:
                    mView.setRotationX(attrModel.rotateX);
                    break;
                case 189:
                    mView.setRotationY(attrModel.rotateY);
                    break;
                case 190:
                    mView.setRotation(attrModel.rotate);
                    break;
                case 256:
                    mView.setPivotX(attrModel.transformOriginX);
                    // An explicit origin removes the centring listeners added by clearTransform,
                    // so a later layout does not overwrite this pivot.
                    removePivotListeners(1);
                    break;
                case 257:
                    mView.setPivotY(attrModel.transformOriginY);
                    removePivotListeners(2);
                    break;
                case 258:
                    // Skew applies only to these two layout types; other views ignore keys 258 and
                    // 259.
                    if (mView instanceof YogaLayoutV8) {
                        ((YogaLayoutV8) mView).setSkewX(attrModel.skewX);
                    } else if (mView instanceof LegoAbsoluteLayout) {
                        ((LegoAbsoluteLayout) mView).setSkewX(attrModel.skewX);
                    }
                    break;
                case 259:
                    if (mView instanceof YogaLayoutV8) {
                        ((YogaLayoutV8) mView).setSkewY(attrModel.skewY);
                    } else if (mView instanceof LegoAbsoluteLayout) {
                        ((LegoAbsoluteLayout) mView).setSkewY(attrModel.skewY);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected void clearTransform(IntSet keys) {
        // Each removed key returns to its identity value: translation 0, scale 1, rotation 0 and
        // skew 0.
        final int[] toRemoves = keys.toArray();
        for (final int key : toRemoves) {
            switch (key) {
                case 183:
                    mView.setTranslationX(0);
                    break;
                case 184:
                    mView.setTranslationY(0);
                    break;
                case 185:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mView.setTranslationZ(0);
                    }
                    break;
                case 186:
                    mView.setScaleX(1);
                    break;
                case 187:
                    mView.setScaleY(1);
                    break;
                case 188:
                    mView.setRotationX(0);
                    break;
                case 189:
                    mView.setRotationY(0);
                    break;
                case 190:
                    mView.setRotation(0);
                    break;
                case 256:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // From Android P on, resetPivot restores the default centred pivot on both
                        // axes even when only one origin key is cleared. Earlier versions
                        // re-centre on the next layout change through a listener.
                        mView.resetPivot();
                    } else {
                        addPivotListeners(1);
                    }
                    break;
                case 257:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        mView.resetPivot();
                    } else {
                        addPivotListeners(2);
                    }
                    break;
                case 258:
                    if (mView instanceof YogaLayoutV8) {
                        ((YogaLayoutV8) mView).setSkewX(0);
                    } else if (mView instanceof LegoAbsoluteLayout) {
                        ((LegoAbsoluteLayout) mView).setSkewX(0.0f);
                    }
                    break;
                case 259:
                    if (mView instanceof YogaLayoutV8) {
                        ((YogaLayoutV8) mView).setSkewY(0.0f);
                    } else if (mView instanceof LegoAbsoluteLayout) {
                        ((LegoAbsoluteLayout) mView).setSkewY(0.0f);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected void setTransform(StyleState attrModel) {
        applyTransform(attrModel.transform);
    }

    protected boolean clearZIndex() {
        // Both z-index methods let the parent reorder its children, and the parent reads the new
        // value through getZIndex.
        hasZIndex = false;
        if (getParent() != null) {
            getParent().reorderByZIndex();
        }
        return true;
    }

    protected boolean handleZIndex(StyleState attrModel) {
        hasZIndex = true;
        if (getParent() != null) {
            getParent().reorderByZIndex();
        }
        return true;
    }

    int getZIndex() {
        // Returns 0 unless z-index handling is on, attr exists and key 223 is present.
        return (hasZIndex && attr != null && attr.hasProp(223)) ? attr.zIndex : 0;
    }

    /**
     * Radii are stored as x/y pairs in top-left, top-right, bottom-right, bottom-left order. A
     * dash is used only when key 330 is set with style 1, otherwise the width and gap are 0 and
     * the stroke is solid. Unset width and colour give 0.
     */
    private Drawable applyCornerAndStroke(Drawable drawable, StyleState attrModel) {
        float[] corner = new float[8];
        corner[0] = (attrModel.setProps.contains(57) ? attrModel.borderTopLeftRadius : 0);
        corner[1] = (attrModel.setProps.contains(57) ? attrModel.borderTopLeftRadius : 0);
        corner[2] = (attrModel.setProps.contains(58) ? attrModel.borderTopRightRadius : 0);
        corner[3] = (attrModel.setProps.contains(58) ? attrModel.borderTopRightRadius : 0);
        corner[4] = (attrModel.setProps.contains(60) ? attrModel.borderBottomRightRadius : 0);
        corner[5] = (attrModel.setProps.contains(60) ? attrModel.borderBottomRightRadius : 0);
        corner[6] = (attrModel.setProps.contains(59) ? attrModel.borderBottomLeftRadius : 0);
        corner[7] = (attrModel.setProps.contains(59) ? attrModel.borderBottomLeftRadius : 0);
        boolean dash = attrModel.setProps.contains(330) && attrModel.borderStyle == 1;
        float dashWidth = dash && attrModel.setProps.contains(331)
                ? attrModel.borderDashWidth : 0;
        float dashGap = dash && attrModel.setProps.contains(332) ?
                attrModel.borderDashGap : 0;
        if (drawable instanceof GradientDrawable) {
            GradientDrawable item = (GradientDrawable) drawable;
            item.setCornerRadii(corner);
            item.setStroke(
                    attrModel.setProps.contains(56) ? attrModel.borderWidth : 0,
                    attrModel.setProps.contains(55) ? attrModel.borderColor : 0,
                    dashWidth, dashGap);
        } else if (drawable instanceof LinearGradientDrawable) {
            LinearGradientDrawable item = (LinearGradientDrawable) drawable;
            item.setCornerRadii(corner);
            item.setStroke(attrModel.setProps.contains(56)
                            ? attrModel.borderWidth : 0,
                    attrModel.setProps.contains(55)
                            ? attrModel.borderColor : 0, dashWidth, dashGap);
        }
        // These layout views also take the radii directly, in top-left, top-right, bottom-left,
        // bottom-right order, which differs from the array order above.
        if (mView instanceof YogaLayoutV8) {
            ((YogaLayoutV8) mView).setCornerRadius(
                    attrModel.setProps.contains(57)
                            ? attrModel.borderTopLeftRadius : 0,
                    attrModel.setProps.contains(58)
                            ? attrModel.borderTopRightRadius : 0,
                    attrModel.setProps.contains(59)
                            ? attrModel.borderBottomLeftRadius : 0,
                    attrModel.setProps.contains(60)
                            ? attrModel.borderBottomRightRadius : 0
            );
        } else if (mView instanceof LegoAbsoluteLayout) {
            ((LegoAbsoluteLayout) mView).setCornerRadius(
                    attrModel.setProps.contains(57)
                            ? attrModel.borderTopLeftRadius : 0,
                    attrModel.setProps.contains(58)
                            ? attrModel.borderTopRightRadius : 0,
                    attrModel.setProps.contains(59)
                            ? attrModel.borderBottomLeftRadius : 0,
                    attrModel.setProps.contains(60)
                            ? attrModel.borderBottomRightRadius : 0
            );
        }
        return drawable;
    }

    protected void setupRef(StyleState attrModel) {
        // The old registration is removed first, so a renamed ref does not leave a stale entry. An
        // empty ref is not registered.
        clearRef();
        if (attrModel.ref != null && !TextUtils.isEmpty(attrModel.ref)) {
            ref = attrModel.ref;
            legoContext.cachePage(ref, this);
        }
    }

    protected void clearRef() {
        legoContext.removePage(ref, this);
        ref = null;
    }

    public String getRef() {
        return ref;
    }

    /**
     * Serializes this subtree as XML without a declaration, decoding the bytes as UTF-8; any
     * exception is printed and an empty string is returned.
     */
    public String innerHTML() {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

        try {
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document document = builder.newDocument();
            Element rootNode = createElement(document);
            document.appendChild(rootNode);
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            transformer.setOutputProperties(outFormat);

            DOMSource domSource = new DOMSource(document);
            ByteArrayOutputStream out = new ByteArrayOutputStream();

            transformer.transform(domSource, new StreamResult(out));
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    protected Element createElement(Document document) {
        // Each child's element is built recursively. The ref attribute is added only when key 65
        // is set on this component's attr.
        Element element = document.createElement(getNodeDescription().tagName);
        if (attr != null && attr.setProps.contains(65)) {
            element.setAttribute("ref", attr.ref);
        }

        for (BaseComponent child : mChildren) {
            Element childElement = child.createElement(document);
            element.appendChild(childElement);
        }
        return element;
    }

    /**
     * mode is a bit mask: 1 for X, 2 for Y, 3 for both. Each listener centres its pivot on every
     * layout, so a width of 200 gives pivotX 100.
     */
    private void addPivotListeners(int mode) {
        if ((mode & 1) != 0) {
            if (pivotXSetter == null) {
                pivotXSetter = (v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                oldBottom) -> {
                    mView.setPivotX((right - left) / 2.0f);
                };
            }
            mView.addOnLayoutChangeListener(pivotXSetter);
        }

        if ((mode & 2) != 0) {
            if (pivotYSetter == null) {
                pivotYSetter = (v, left, top, right, bottom, oldLeft, oldTop, oldRight,
                                oldBottom) -> {
                    mView.setPivotY((bottom - top) / 2.0f);
                };
            }
            mView.addOnLayoutChangeListener(pivotYSetter);
        }
    }

    /**
     * The listener objects are kept after removal, so a later addPivotListeners call reuses them.
     */
    private void removePivotListeners(int mode) {
        if ((mode & 1) != 0 && pivotXSetter != null) {
            mView.removeOnLayoutChangeListener(pivotXSetter);
        }
        if ((mode & 2) != 0 && pivotYSetter != null) {
            mView.removeOnLayoutChangeListener(pivotYSetter);
        }
    }

    /**
     * Creates a component for a node within a context.
     */
    public interface ComponentFactory {
        BaseComponent create(LegoContext legoContext, Node node);
    }

    public boolean isAttachedToWindow() {
        // ViewCompat.isLaidOut reports whether the view has been through a layout since it was
        // last attached, which is what this method returns.
        return ViewCompat.isLaidOut(mView);
    }
}
