package com.valdanor.pinduoduo.lego.v8.yoga;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaConstants;
import com.facebook.yoga.YogaDirection;
import com.facebook.yoga.YogaDisplay;
import com.facebook.yoga.YogaEdge;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaMeasureFunction;
import com.facebook.yoga.YogaMeasureMode;
import com.facebook.yoga.YogaMeasureOutput;
import com.facebook.yoga.YogaNode;
import com.facebook.yoga.YogaNodeFactory;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaPositionType;
import com.facebook.yoga.YogaWrap;
import com.valdanor.pinduoduo.lego.v8.view.yoga.YogaFlexLayout;

import java.util.HashMap;
import java.util.Map;

/**
 * The yoga container of lego pages: every child gets a yoga node under this layout's node, the
 * child's FlexLayoutParams (keys below) are its flex style, and the
 * layout computed by yoga places the children. Without the yoga library (or in custom layout
 * mode) the node is an EmptyYogaNode that computes nothing.
 */
public class YogaLayoutV8 extends YogaFlexLayout {

    // Keys of FlexLayoutParams values: the R.styleable.yoga indexes (attrs_lego.xml, alphabetical),
    // as FlexLayoutParams stores inflated attributes and BaseComponent writes them.
    public static final int KEY_ALIGN_CONTENT = 0;
    public static final int KEY_ALIGN_ITEMS = 1;
    public static final int KEY_ALIGN_SELF = 2;
    public static final int KEY_ASPECT_RATIO = 3;
    public static final int KEY_BORDER_ALL = 4;
    public static final int KEY_BORDER_BOTTOM = 5;
    public static final int KEY_BORDER_END = 6;
    public static final int KEY_BORDER_HORIZONTAL = 7;
    public static final int KEY_BORDER_LEFT = 8;
    public static final int KEY_BORDER_RIGHT = 9;
    public static final int KEY_BORDER_START = 10;
    public static final int KEY_BORDER_TOP = 11;
    public static final int KEY_BORDER_VERTICAL = 12;
    public static final int KEY_DIRECTION = 13;
    public static final int KEY_DISPLAY = 14;
    public static final int KEY_FLEX = 15;
    public static final int KEY_FLEX_BASIS = 16;
    public static final int KEY_FLEX_DIRECTION = 17;
    public static final int KEY_FLEX_GROW = 18;
    public static final int KEY_FLEX_SHRINK = 19;
    public static final int KEY_HEIGHT = 20;
    public static final int KEY_JUSTIFY_CONTENT = 21;
    public static final int KEY_MARGIN_ALL = 22;
    public static final int KEY_MARGIN_BOTTOM = 23;
    public static final int KEY_MARGIN_END = 24;
    public static final int KEY_MARGIN_HORIZONTAL = 25;
    public static final int KEY_MARGIN_LEFT = 26;
    public static final int KEY_MARGIN_RIGHT = 27;
    public static final int KEY_MARGIN_START = 28;
    public static final int KEY_MARGIN_TOP = 29;
    public static final int KEY_MARGIN_VERTICAL = 30;
    public static final int KEY_MAX_HEIGHT = 31;
    public static final int KEY_MAX_WIDTH = 32;
    public static final int KEY_MIN_HEIGHT = 33;
    public static final int KEY_MIN_WIDTH = 34;
    public static final int KEY_OVERFLOW = 35;
    public static final int KEY_PADDING_ALL = 36;
    public static final int KEY_PADDING_BOTTOM = 37;
    public static final int KEY_PADDING_END = 38;
    public static final int KEY_PADDING_HORIZONTAL = 39;
    public static final int KEY_PADDING_LEFT = 40;
    public static final int KEY_PADDING_RIGHT = 41;
    public static final int KEY_PADDING_START = 42;
    public static final int KEY_PADDING_TOP = 43;
    public static final int KEY_PADDING_VERTICAL = 44;
    public static final int KEY_POSITION_ALL = 45;
    public static final int KEY_POSITION_BOTTOM = 46;
    public static final int KEY_POSITION_END = 47;
    public static final int KEY_POSITION_HORIZONTAL = 48;
    public static final int KEY_POSITION_LEFT = 49;
    public static final int KEY_POSITION_RIGHT = 50;
    public static final int KEY_POSITION_START = 51;
    public static final int KEY_POSITION_TOP = 52;
    public static final int KEY_POSITION_TYPE = 53;
    public static final int KEY_POSITION_VERTICAL = 54;
    public static final int KEY_WIDTH = 55;
    public static final int KEY_WRAP = 56;

    protected YogaNode yogaNode;
    protected boolean yogaAvailable;
    protected boolean customLayout;
    /**
     * Made ahead of use by the view pool; resetForReuse clears it before each use.
     */
    protected boolean pooled;
    private final Map<View, YogaNode> yogaNodes = new HashMap<>();

    private final ChildrenSkewAndClip childrenSkewAndClip = new ChildrenSkewAndClip();

    public YogaLayoutV8(Context context) {
        this(context, null, 0, false);
    }

    public YogaLayoutV8(Context context, boolean pooled) {
        this(context, null, 0, false);
        this.pooled = pooled;
    }

    public YogaLayoutV8(Context context, AttributeSet attrs) {
        this(context, attrs, 0, false);
    }

    public YogaLayoutV8(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context, attrs, defStyleAttr, false);
    }

    public YogaLayoutV8(Context context, AttributeSet attrs, int defStyleAttr, boolean customLayout) {
        super(context, attrs, defStyleAttr);
        this.customLayout = customLayout;
        this.yogaAvailable = YogaLoaderTool.load();
        yogaNode = createYogaNode();
        yogaNode.setData(this);
        yogaNode.setMeasureFunction(new ViewMeasureFunction());
        if (attrs != null) {
            applyLayoutParams(new FlexLayoutParams(context, attrs), yogaNode, this);
        }
    }

    protected YogaNode createYogaNode() {
        if (!yogaAvailable || customLayout) {
            return new EmptyYogaNode();
        }
        return YogaNodeFactory.create();
    }

    public YogaNode getYogaNode() {
        return yogaNode;
    }

    public YogaNode getYogaNodeForView(View view) {
        return yogaNodes.get(view);
    }

    // region style of this container

    @Override
    public void setOverflow(YogaOverflow overflow) {
        yogaNode.setOverflow(overflow);
        setClipChildren(overflow != YogaOverflow.VISIBLE);
        requestLayout();
    }

    @Override
    public void setDirection(YogaDirection direction) {
        yogaNode.setDirection(direction);
        requestLayout();
    }

    @Override
    public void setFlexDirection(YogaFlexDirection flexDirection) {
        yogaNode.setFlexDirection(flexDirection);
        requestLayout();
    }

    @Override
    public void setJustifyContent(YogaJustify justifyContent) {
        yogaNode.setJustifyContent(justifyContent);
        requestLayout();
    }

    @Override
    public void setAlignContent(YogaAlign alignContent) {
        yogaNode.setAlignContent(alignContent);
        requestLayout();
    }

    @Override
    public void setAlignItems(YogaAlign alignItems) {
        yogaNode.setAlignItems(alignItems);
        requestLayout();
    }

    @Override
    public void setWrap(YogaWrap wrap) {
        yogaNode.setWrap(wrap);
        requestLayout();
    }

    public void setSkewX(float skewX) {
        childrenSkewAndClip.setSkewX(skewX);
        setWillNotDraw(false);
        invalidate();
    }

    public void setSkewY(float skewY) {
        childrenSkewAndClip.setSkewY(skewY);
        setWillNotDraw(false);
        invalidate();
    }

    public void setCornerRadius(float topLeft, float topRight, float bottomLeft, float bottomRight) {
        childrenSkewAndClip.setCornerRadius(topLeft, topRight, bottomLeft, bottomRight);
        invalidate();
    }

    @Override
    public void setClipPath(Path clipPath) {
        childrenSkewAndClip.setClipPath(clipPath);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int saveCount = childrenSkewAndClip.applyBeforeChildren(canvas, getWidth(), getHeight());
        super.dispatchDraw(canvas);
        childrenSkewAndClip.restoreAfterChildren(canvas, saveCount);
    }

    /**
     * The skew, the rounded-corner clip and the clip path (style clip-path) that a container
     * applies to its children while it draws them: this layout's and LegoAbsoluteLayout's.
     */
    public static class ChildrenSkewAndClip {
        private static final int NOTHING_SAVED = -1;

        private float skewX;
        private float skewY;
        private float[] cornerRadii;
        private Path shapeClipPath;
        private final Path clipPath = new Path();
        private final RectF clipRect = new RectF();

        public void setSkewX(float skewX) {
            this.skewX = skewX;
        }

        public void setSkewY(float skewY) {
            this.skewY = skewY;
        }

        /**
         * Children are clipped to the path; null clears it.
         */
        public void setClipPath(Path clipPath) {
            this.shapeClipPath = clipPath;
        }

        /**
         * Children are clipped to the rounded rect; all radii 0 clears the clip.
         */
        public void setCornerRadius(float topLeft, float topRight, float bottomLeft, float bottomRight) {
            if (topLeft == 0 && topRight == 0 && bottomLeft == 0 && bottomRight == 0) {
                cornerRadii = null;
            } else {
                cornerRadii = new float[]{topLeft, topLeft, topRight, topRight,
                        bottomRight, bottomRight, bottomLeft, bottomLeft};
            }
        }

        public void clear() {
            skewX = 0;
            skewY = 0;
            cornerRadii = null;
            shapeClipPath = null;
        }

        /**
         * Saves the canvas and applies the skew and clips before the container's children are
         * drawn; with none of them set the canvas is left as it is.
         */
        public int applyBeforeChildren(Canvas canvas, int width, int height) {
            boolean transformed = skewX != 0 || skewY != 0 || cornerRadii != null || shapeClipPath != null;
            if (!transformed) {
                return NOTHING_SAVED;
            }
            int saveCount = canvas.save();
            if (skewX != 0 || skewY != 0) {
                canvas.skew((float) Math.tan(Math.toRadians(skewX)), (float) Math.tan(Math.toRadians(skewY)));
            }
            if (cornerRadii != null) {
                clipPath.reset();
                clipRect.set(0, 0, width, height);
                clipPath.addRoundRect(clipRect, cornerRadii, Path.Direction.CW);
                canvas.clipPath(clipPath);
            }
            if (shapeClipPath != null) {
                canvas.clipPath(shapeClipPath);
            }
            return saveCount;
        }

        public void restoreAfterChildren(Canvas canvas, int saveCount) {
            if (saveCount != NOTHING_SAVED) {
                canvas.restoreToCount(saveCount);
            }
        }
    }

    // endregion

    // region children

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // A child added twice keeps one node.
        if (yogaNodes.containsKey(child)) {
            super.addView(child, index, params);
            return;
        }
        attachNode(child, index, params);
        super.addView(child, index, params);
    }

    @Override
    public void attachViewToParent(View child, int index, ViewGroup.LayoutParams params) {
        if (!yogaNodes.containsKey(child)) {
            attachNode(child, index, params);
        }
        super.attachViewToParent(child, index, params);
        requestLayout();
    }

    @Override
    public void detachAllViewsFromParent() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            detachNode(getChildAt(i));
        }
        super.detachAllViewsFromParent();
    }

    @Override
    public void removeDetachedView(View child, boolean animate) {
        detachNode(child);
        super.removeDetachedView(child, animate);
    }

    @Override
    public void onViewRemoved(View child) {
        detachNode(child);
        super.onViewRemoved(child);
    }

    private void attachNode(View child, int index, ViewGroup.LayoutParams params) {
        // A yoga node with a measure function can't have children: from now on this layout's size
        // comes from its children.
        yogaNode.setMeasureFunction(null);
        YogaNode childNode;
        if (child instanceof YogaLayoutV8) {
            childNode = ((YogaLayoutV8) child).getYogaNode();
        } else {
            childNode = createYogaNode();
            childNode.setData(child);
            childNode.setMeasureFunction(new ViewMeasureFunction());
        }
        yogaNodes.put(child, childNode);
        if (childNode.getOwner() != null) {
            YogaNode owner = childNode.getOwner();
            owner.removeChildAt(owner.indexOf(childNode));
        }
        int count = yogaNode.getChildCount();
        yogaNode.addChildAt(childNode, index < 0 || index > count ? count : index);
        if (params instanceof FlexLayoutParams) {
            applyLayoutParams((FlexLayoutParams) params, childNode, child);
        }
    }

    private void detachNode(View child) {
        YogaNode childNode = yogaNodes.remove(child);
        if (childNode == null) {
            return;
        }
        int index = yogaNode.indexOf(childNode);
        if (index >= 0) {
            yogaNode.removeChildAt(index);
        }
    }

    /**
     * The child's params changed after it was added: its node gets the new style.
     */
    @Override
    public void attachChild(FlexLayoutParams childParams, View child) {
        YogaNode childNode = yogaNodes.get(child);
        if (childNode != null && childParams != null) {
            applyLayoutParams(childParams, childNode, child);
            requestLayout();
        }
    }

    /**
     * A leaf child whose size depends on its content (wrap or match) is measured again.
     */
    @Override
    public void onChildAttached(View view) {
        markChildDirty(view);
    }

    public void markChildDirty(View view) {
        YogaNode childNode = yogaNodes.get(view);
        if (childNode != null && childNode.isMeasureDefined()) {
            childNode.dirty();
        }
        requestLayout();
    }

    public void markDirty(View view) {
        markChildDirty(view);
    }

    /**
     * Clears the children and this node's style so a pooled layout starts fresh.
     */
    public void resetForReuse() {
        removeAllViews();
        yogaNodes.clear();
        yogaNode.reset();
        yogaNode.setData(this);
        yogaNode.setMeasureFunction(new ViewMeasureFunction());
        childrenSkewAndClip.clear();
        pooled = false;
    }

    // endregion

    // region measure and layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // A nested yoga layout is laid out by its root's pass.
        if (!(getParent() instanceof YogaLayoutV8)) {
            createLayout(widthMeasureSpec, heightMeasureSpec);
        }
        setMeasuredDimension(Math.round(yogaNode.getLayoutWidth()), Math.round(yogaNode.getLayoutHeight()));
    }

    private void createLayout(int widthMeasureSpec, int heightMeasureSpec) {
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (heightMode == MeasureSpec.EXACTLY) {
            yogaNode.setHeight(heightSize);
        }
        if (widthMode == MeasureSpec.EXACTLY) {
            yogaNode.setWidth(widthSize);
        }
        if (heightMode == MeasureSpec.AT_MOST) {
            yogaNode.setMaxHeight(heightSize);
        }
        if (widthMode == MeasureSpec.AT_MOST) {
            yogaNode.setMaxWidth(widthSize);
        }
        yogaNode.calculateLayout(YogaConstants.UNDEFINED, YogaConstants.UNDEFINED);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!(getParent() instanceof YogaLayoutV8)) {
            createLayout(MeasureSpec.makeMeasureSpec(r - l, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(b - t, MeasureSpec.EXACTLY));
        }
        applyLayoutRecursive(yogaNode, 0, 0);
    }

    private void applyLayoutRecursive(YogaNode node, float xOffset, float yOffset) {
        View view = (View) node.getData();
        if (view != null && view != this) {
            if (view.getVisibility() == GONE) {
                return;
            }
            int left = Math.round(xOffset + node.getLayoutX());
            int top = Math.round(yOffset + node.getLayoutY());
            view.measure(
                    MeasureSpec.makeMeasureSpec(Math.round(node.getLayoutWidth()), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.round(node.getLayoutHeight()), MeasureSpec.EXACTLY));
            view.layout(left, top, left + view.getMeasuredWidth(), top + view.getMeasuredHeight());
        }
        int childrenCount = node.getChildCount();
        for (int i = 0; i < childrenCount; i++) {
            if (this.equals(view)) {
                applyLayoutRecursive(node.getChildAt(i), xOffset, yOffset);
            } else if (view instanceof YogaLayoutV8) {
                // A nested yoga layout places its own children, relative to itself.
                continue;
            } else {
                applyLayoutRecursive(node.getChildAt(i),
                        xOffset + node.getLayoutX(), yOffset + node.getLayoutY());
            }
        }
    }

    /**
     * Measures a leaf view for yoga with the spec that yoga's mode and size give.
     */
    static class ViewMeasureFunction implements YogaMeasureFunction {
        @Override
        public long measure(YogaNode node, float width, YogaMeasureMode widthMode, float height, YogaMeasureMode heightMode) {
            View view = (View) node.getData();
            if (view == null || view instanceof YogaLayoutV8) {
                return YogaMeasureOutput.make(0, 0);
            }
            int widthSpec = MeasureSpec.makeMeasureSpec((int) width, viewMeasureSpecFromYogaMeasureMode(widthMode));
            int heightSpec = MeasureSpec.makeMeasureSpec((int) height, viewMeasureSpecFromYogaMeasureMode(heightMode));
            view.measure(widthSpec, heightSpec);
            return YogaMeasureOutput.make(view.getMeasuredWidth(), view.getMeasuredHeight());
        }

        private int viewMeasureSpecFromYogaMeasureMode(YogaMeasureMode mode) {
            if (mode == YogaMeasureMode.AT_MOST) {
                return MeasureSpec.AT_MOST;
            } else if (mode == YogaMeasureMode.EXACTLY) {
                return MeasureSpec.EXACTLY;
            }
            return MeasureSpec.UNSPECIFIED;
        }
    }

    // endregion

    // region params -> node style

    /**
     * Gives the node the style that the params hold, by the KEY_ constants.
     * Numbers are pixels (or enum ordinals); strings are "auto" or percentages like "50%".
     */
    protected static void applyLayoutParams(FlexLayoutParams params, YogaNode node, View view) {
        // Paddings the view already has count unless the params give their own.
        node.setPadding(YogaEdge.LEFT, view.getPaddingLeft());
        node.setPadding(YogaEdge.TOP, view.getPaddingTop());
        node.setPadding(YogaEdge.RIGHT, view.getPaddingRight());
        node.setPadding(YogaEdge.BOTTOM, view.getPaddingBottom());
        SparseArray<Float> numbers = params.floatValues;
        for (int i = 0; i < numbers.size(); i++) {
            Float value = numbers.valueAt(i);
            if (value != null) {
                applyNumber(node, numbers.keyAt(i), value);
            }
        }
        SparseArray<String> strings = params.stringValues;
        for (int i = 0; i < strings.size(); i++) {
            String value = strings.valueAt(i);
            if (!TextUtils.isEmpty(value)) {
                applyString(node, strings.keyAt(i), value.trim());
            }
        }
    }

    private static void applyNumber(YogaNode node, int attr, float value) {
        if (attr == KEY_ALIGN_CONTENT) {
            node.setAlignContent(YogaAlign.fromInt(Math.round(value)));
        } else if (attr == KEY_ALIGN_ITEMS) {
            node.setAlignItems(YogaAlign.fromInt(Math.round(value)));
        } else if (attr == KEY_ALIGN_SELF) {
            node.setAlignSelf(YogaAlign.fromInt(Math.round(value)));
        } else if (attr == KEY_ASPECT_RATIO) {
            node.setAspectRatio(value);
        } else if (attr == KEY_BORDER_ALL) {
            node.setBorder(YogaEdge.ALL, value);
        } else if (attr == KEY_BORDER_BOTTOM) {
            node.setBorder(YogaEdge.BOTTOM, value);
        } else if (attr == KEY_BORDER_END) {
            node.setBorder(YogaEdge.END, value);
        } else if (attr == KEY_BORDER_HORIZONTAL) {
            node.setBorder(YogaEdge.HORIZONTAL, value);
        } else if (attr == KEY_BORDER_LEFT) {
            node.setBorder(YogaEdge.LEFT, value);
        } else if (attr == KEY_BORDER_RIGHT) {
            node.setBorder(YogaEdge.RIGHT, value);
        } else if (attr == KEY_BORDER_START) {
            node.setBorder(YogaEdge.START, value);
        } else if (attr == KEY_BORDER_TOP) {
            node.setBorder(YogaEdge.TOP, value);
        } else if (attr == KEY_BORDER_VERTICAL) {
            node.setBorder(YogaEdge.VERTICAL, value);
        } else if (attr == KEY_DIRECTION) {
            node.setDirection(YogaDirection.fromInt(Math.round(value)));
        } else if (attr == KEY_DISPLAY) {
            node.setDisplay(YogaDisplay.fromInt(Math.round(value)));
        } else if (attr == KEY_FLEX) {
            node.setFlex(value);
        } else if (attr == KEY_FLEX_BASIS) {
            node.setFlexBasis(value);
        } else if (attr == KEY_FLEX_DIRECTION) {
            node.setFlexDirection(YogaFlexDirection.fromInt(Math.round(value)));
        } else if (attr == KEY_FLEX_GROW) {
            node.setFlexGrow(value);
        } else if (attr == KEY_FLEX_SHRINK) {
            node.setFlexShrink(value);
        } else if (attr == KEY_HEIGHT) {
            node.setHeight(value);
        } else if (attr == KEY_JUSTIFY_CONTENT) {
            node.setJustifyContent(YogaJustify.fromInt(Math.round(value)));
        } else if (attr == KEY_MARGIN_ALL) {
            node.setMargin(YogaEdge.ALL, value);
        } else if (attr == KEY_MARGIN_BOTTOM) {
            node.setMargin(YogaEdge.BOTTOM, value);
        } else if (attr == KEY_MARGIN_END) {
            node.setMargin(YogaEdge.END, value);
        } else if (attr == KEY_MARGIN_HORIZONTAL) {
            node.setMargin(YogaEdge.HORIZONTAL, value);
        } else if (attr == KEY_MARGIN_LEFT) {
            node.setMargin(YogaEdge.LEFT, value);
        } else if (attr == KEY_MARGIN_RIGHT) {
            node.setMargin(YogaEdge.RIGHT, value);
        } else if (attr == KEY_MARGIN_START) {
            node.setMargin(YogaEdge.START, value);
        } else if (attr == KEY_MARGIN_TOP) {
            node.setMargin(YogaEdge.TOP, value);
        } else if (attr == KEY_MARGIN_VERTICAL) {
            node.setMargin(YogaEdge.VERTICAL, value);
        } else if (attr == KEY_MAX_HEIGHT) {
            node.setMaxHeight(value);
        } else if (attr == KEY_MAX_WIDTH) {
            node.setMaxWidth(value);
        } else if (attr == KEY_MIN_HEIGHT) {
            node.setMinHeight(value);
        } else if (attr == KEY_MIN_WIDTH) {
            node.setMinWidth(value);
        } else if (attr == KEY_OVERFLOW) {
            node.setOverflow(YogaOverflow.fromInt(Math.round(value)));
        } else if (attr == KEY_PADDING_ALL) {
            node.setPadding(YogaEdge.ALL, value);
        } else if (attr == KEY_PADDING_BOTTOM) {
            node.setPadding(YogaEdge.BOTTOM, value);
        } else if (attr == KEY_PADDING_END) {
            node.setPadding(YogaEdge.END, value);
        } else if (attr == KEY_PADDING_HORIZONTAL) {
            node.setPadding(YogaEdge.HORIZONTAL, value);
        } else if (attr == KEY_PADDING_LEFT) {
            node.setPadding(YogaEdge.LEFT, value);
        } else if (attr == KEY_PADDING_RIGHT) {
            node.setPadding(YogaEdge.RIGHT, value);
        } else if (attr == KEY_PADDING_START) {
            node.setPadding(YogaEdge.START, value);
        } else if (attr == KEY_PADDING_TOP) {
            node.setPadding(YogaEdge.TOP, value);
        } else if (attr == KEY_PADDING_VERTICAL) {
            node.setPadding(YogaEdge.VERTICAL, value);
        } else if (attr == KEY_POSITION_ALL) {
            node.setPosition(YogaEdge.ALL, value);
        } else if (attr == KEY_POSITION_BOTTOM) {
            node.setPosition(YogaEdge.BOTTOM, value);
        } else if (attr == KEY_POSITION_END) {
            node.setPosition(YogaEdge.END, value);
        } else if (attr == KEY_POSITION_HORIZONTAL) {
            node.setPosition(YogaEdge.HORIZONTAL, value);
        } else if (attr == KEY_POSITION_LEFT) {
            node.setPosition(YogaEdge.LEFT, value);
        } else if (attr == KEY_POSITION_RIGHT) {
            node.setPosition(YogaEdge.RIGHT, value);
        } else if (attr == KEY_POSITION_START) {
            node.setPosition(YogaEdge.START, value);
        } else if (attr == KEY_POSITION_TOP) {
            node.setPosition(YogaEdge.TOP, value);
        } else if (attr == KEY_POSITION_TYPE) {
            node.setPositionType(YogaPositionType.fromInt(Math.round(value)));
        } else if (attr == KEY_POSITION_VERTICAL) {
            node.setPosition(YogaEdge.VERTICAL, value);
        } else if (attr == KEY_WIDTH) {
            node.setWidth(value);
        } else if (attr == KEY_WRAP) {
            node.setWrap(YogaWrap.fromInt(Math.round(value)));
        }
    }

    private static void applyString(YogaNode node, int attr, String value) {
        boolean auto = "auto".equals(value);
        if (!auto && !value.endsWith("%")) {
            try {
                applyNumber(node, attr, Float.parseFloat(value));
            } catch (NumberFormatException ignored) {
                // not a number: nothing to apply
            }
            return;
        }
        float percent = 0;
        if (!auto) {
            try {
                percent = Float.parseFloat(value.substring(0, value.length() - 1));
            } catch (NumberFormatException e) {
                return;
            }
        }
        if (attr == KEY_WIDTH) {
            if (auto) node.setWidthAuto(); else node.setWidthPercent(percent);
        } else if (attr == KEY_HEIGHT) {
            if (auto) node.setHeightAuto(); else node.setHeightPercent(percent);
        } else if (attr == KEY_FLEX_BASIS) {
            if (auto) node.setFlexBasisAuto(); else node.setFlexBasisPercent(percent);
        } else if (auto) {
            YogaEdge marginEdge = marginEdge(attr);
            if (marginEdge != null) {
                node.setMarginAuto(marginEdge);
            }
        } else if (attr == KEY_MAX_WIDTH) {
            node.setMaxWidthPercent(percent);
        } else if (attr == KEY_MIN_WIDTH) {
            node.setMinWidthPercent(percent);
        } else if (attr == KEY_MAX_HEIGHT) {
            node.setMaxHeightPercent(percent);
        } else if (attr == KEY_MIN_HEIGHT) {
            node.setMinHeightPercent(percent);
        } else if (marginEdge(attr) != null) {
            node.setMarginPercent(marginEdge(attr), percent);
        } else if (paddingEdge(attr) != null) {
            node.setPaddingPercent(paddingEdge(attr), percent);
        } else if (positionEdge(attr) != null) {
            node.setPositionPercent(positionEdge(attr), percent);
        }
    }

    private static YogaEdge marginEdge(int attr) {
        if (attr == KEY_MARGIN_ALL) return YogaEdge.ALL;
        if (attr == KEY_MARGIN_BOTTOM) return YogaEdge.BOTTOM;
        if (attr == KEY_MARGIN_END) return YogaEdge.END;
        if (attr == KEY_MARGIN_HORIZONTAL) return YogaEdge.HORIZONTAL;
        if (attr == KEY_MARGIN_LEFT) return YogaEdge.LEFT;
        if (attr == KEY_MARGIN_RIGHT) return YogaEdge.RIGHT;
        if (attr == KEY_MARGIN_START) return YogaEdge.START;
        if (attr == KEY_MARGIN_TOP) return YogaEdge.TOP;
        if (attr == KEY_MARGIN_VERTICAL) return YogaEdge.VERTICAL;
        return null;
    }

    private static YogaEdge paddingEdge(int attr) {
        if (attr == KEY_PADDING_ALL) return YogaEdge.ALL;
        if (attr == KEY_PADDING_BOTTOM) return YogaEdge.BOTTOM;
        if (attr == KEY_PADDING_END) return YogaEdge.END;
        if (attr == KEY_PADDING_HORIZONTAL) return YogaEdge.HORIZONTAL;
        if (attr == KEY_PADDING_LEFT) return YogaEdge.LEFT;
        if (attr == KEY_PADDING_RIGHT) return YogaEdge.RIGHT;
        if (attr == KEY_PADDING_START) return YogaEdge.START;
        if (attr == KEY_PADDING_TOP) return YogaEdge.TOP;
        if (attr == KEY_PADDING_VERTICAL) return YogaEdge.VERTICAL;
        return null;
    }

    private static YogaEdge positionEdge(int attr) {
        if (attr == KEY_POSITION_ALL) return YogaEdge.ALL;
        if (attr == KEY_POSITION_BOTTOM) return YogaEdge.BOTTOM;
        if (attr == KEY_POSITION_END) return YogaEdge.END;
        if (attr == KEY_POSITION_HORIZONTAL) return YogaEdge.HORIZONTAL;
        if (attr == KEY_POSITION_LEFT) return YogaEdge.LEFT;
        if (attr == KEY_POSITION_RIGHT) return YogaEdge.RIGHT;
        if (attr == KEY_POSITION_START) return YogaEdge.START;
        if (attr == KEY_POSITION_TOP) return YogaEdge.TOP;
        if (attr == KEY_POSITION_VERTICAL) return YogaEdge.VERTICAL;
        return null;
    }

    // endregion
}
