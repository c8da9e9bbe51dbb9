/*
 * An Android ViewGroup that keeps box-shadow and filter settings and gives its children
 * FlexLayoutParams, a sparse store of style values keyed by attribute index. Children's params are
 * built from XML attributes, from a width and height, or by converting other LayoutParams. The
 * checkLayoutParams and generateLayoutParams overrides make the framework convert any other kind
 * when a child is added. Shadow color and blur are pushed to the view at once through ShadowUtil
 * on Lollipop and later, while setFilter moves the view to a software layer and turns on its own
 * drawing.
 */
package com.valdanor.pinduoduo.lego.v8.view.yoga;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Path;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.yoga.YogaAlign;
import com.facebook.yoga.YogaDirection;
import com.facebook.yoga.YogaFlexDirection;
import com.facebook.yoga.YogaJustify;
import com.facebook.yoga.YogaOverflow;
import com.facebook.yoga.YogaWrap;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.v8.view.ShadowUtil;
import com.valdanor.pinduoduo.lego.v8.view.ShadowItem;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaScrollDelegate;
import com.valdanor.station.R;

import java.util.List;

/**
 * 系统容器组件
 */
public class YogaFlexLayout extends ViewGroup {

    /**
     * Single shadow that the separate color, blur and offset setters build up; whichever of them
     * runs first creates it.
     */
    protected ShadowItem shadow;
    /**
     * List form, set in one call by setBoxShadow and kept apart from shadow.
     */
    protected ShadowItem[] shadows;
    /**
     * Values from setFilter; their element type is not constrained here.
     */
    protected Object[] filters;

    public YogaFlexLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YogaFlexLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // region 样式接口
    @SuppressWarnings("unused")
    public void setOverflow(YogaOverflow Overflow) {

    }

    @SuppressWarnings("unused")
    public void setDirection(YogaDirection direction) {

    }

    @SuppressWarnings("unused")
    public void setFlexDirection(YogaFlexDirection flexDirection) {

    }

    @SuppressWarnings("unused")
    public void setJustifyContent(YogaJustify justifyContent) {

    }

    @SuppressWarnings("unused")
    public void setAlignContent(YogaAlign alignContent) {

    }

    @SuppressWarnings("unused")
    public void setAlignItems(YogaAlign alignItems) {

    }

    @SuppressWarnings("unused")
    public void setWrap(YogaWrap wrap) {

    }

    @SuppressWarnings("unused")
    public void setBorderRadius(float tl, float tr, float br, float bl) {

    }

    @SuppressWarnings("unused")
    public void setClipPath(Path clipPath) {

    }

    @SuppressWarnings("unused")
    public void setMaskView(Parser.Node mask) {

    }

    /**
     * Stores the array and requests a redraw; it neither touches shadow nor calls ShadowUtil.
     */
    public void setBoxShadow(ShadowItem[] itemList) {
        this.shadows = itemList;
        invalidate();
    }

    /**
     * Reads only color and blur from shadow, casting blur to int and passing it twice. Does
     * nothing before Lollipop or while shadow is null.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyShadow() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (shadow != null) {
                ShadowUtil.applyShadow(this, shadow.color, 1, (int) shadow.blur, (int) shadow.blur);
            }
        }
    }

    /**
     * Each call reapplies the shadow at once, with whatever blur the item currently holds.
     */
    public void setBoxShadowColor(int shadowColor) {
        if (shadow == null) {
            shadow = new ShadowItem();
        }
        shadow.setColor(shadowColor);
        applyShadow();
    }

    public void setBoxShadowBlurRadius(int shadowBlur) {
        if (shadow == null) {
            shadow = new ShadowItem();
        }
        shadow.setBlur(shadowBlur);
        applyShadow();
    }

    /**
     * Stores the offset without reapplying the shadow.
     */
    @SuppressWarnings("unused")
    public void setBoxShadowOffsetX(int shadowOffsetX) {
        if (shadow == null) {
            shadow = new ShadowItem();
        }
        shadow.setOffsetX(shadowOffsetX);
    }

    @SuppressWarnings("unused")
    public void setBoxShadowOffsetY(int shadowOffsetY) {
        if (shadow == null) {
            shadow = new ShadowItem();
        }
        shadow.setOffsetY(shadowOffsetY);
    }

    public void setFilter(Object[] filterArray) {
        filters = filterArray;
        // 使用软件渲染方式实现滤镜
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        // A ViewGroup skips its own drawing by default; clearing this flag lets this view's draw
        // code run.
        setWillNotDraw(false);
        invalidate();
    }

    @SuppressWarnings("unused")
    public void setYogaScrollDelegate(YogaScrollDelegate yogaScrollDelegate) {

    }

    // endregion

    public void onChildAttached(View view) {

    }

    public void attachChild(FlexLayoutParams childParams, View child) {

    }

    @SuppressWarnings("unused")
    public void setChildOrder(List<Integer> order, View child) {

    }

    /**
     * Per-child style values split by type into a float map and a string map. An exact width or
     * height is mirrored under keys 55 and 20.
     */
    public static class FlexLayoutParams extends ViewGroup.LayoutParams {
        public SparseArray<Float> floatValues = new SparseArray<>();

        public SparseArray<String> stringValues = new SparseArray<>();

        public FlexLayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.yoga);
            // 55: 宽度属性, 20: 高度属性
            if (width >= 0) {
                // Only exact sizes are stored: MATCH_PARENT (-1) and WRAP_CONTENT (-2) are
                // negative and leave no entry.
                floatValues.put(55, (float) width);
            }
            if (height >= 0) {
                floatValues.put(20, (float) height);
            }
            // Walks only the attributes present in the XML, storing each under its styleable index
            // in one of the two maps according to its value type.
            int n = typedArray.getIndexCount();
            for (int i = 0; i < n; i++) {
                int attr = typedArray.getIndex(i);
                TypedValue typedValue = new TypedValue();
                typedArray.getValue(attr, typedValue);
                // Dimensions become whole pixels, so 8dp at density 2 is stored as 16. Strings go
                // to stringValues, and any other type is read through getFloat.
                if (typedValue.type == TypedValue.TYPE_DIMENSION) {
                    floatValues.put(attr, (float) typedArray.getDimensionPixelSize(attr, 0));
                } else if (typedValue.type == TypedValue.TYPE_STRING) {
                    stringValues.put(attr, typedArray.getString(attr));
                } else {
                    floatValues.put(attr, typedArray.getFloat(attr, 0));
                }
            }
            // The TypedArray goes back to the framework here and must not be read afterwards.
            typedArray.recycle();
        }

        /**
         * For example, (100, -1) stores 100 under key 55 and no height entry.
         */
        public FlexLayoutParams(int width, int height) {
            super(width, height);
            if (width >= 0) {
                floatValues.put(55, (float) width);
            }
            if (height >= 0) {
                floatValues.put(20, (float) height);
            }
        }

        public FlexLayoutParams(ViewGroup.LayoutParams source) {
            super(source);
            // Another FlexLayoutParams has its maps cloned, so a later put on either object does
            // not show up in the other.
            if (source instanceof FlexLayoutParams) {
                FlexLayoutParams sourceFlexParams = (FlexLayoutParams) source;
                this.floatValues = sourceFlexParams.floatValues.clone();
                this.stringValues = sourceFlexParams.stringValues.clone();
            } else {
                // super(source) has already copied the sizes, so width here equals source.width;
                // as elsewhere, only non-negative sizes are recorded.
                if (source.width >= 0) {
                    floatValues.put(55, (float) width);
                }
                if (source.height >= 0) {
                    floatValues.put(20, (float) height);
                }
            }
        }

        @SuppressWarnings("unused")
        public void putFloat(int attr, float value) {
            floatValues.put(attr, value);
        }

        @SuppressWarnings("unused")
        public void remove(int attr) {
            // Clears both maps, since a key may sit in either one depending on its value type.
            floatValues.remove(attr);
            stringValues.remove(attr);
        }

        @SuppressWarnings("unused")
        public void putString(int attr, String value) {
            stringValues.put(attr, value);
        }

        /**
         * 复制另一个LayoutParam的值到自身
         *
         * @param source 来源
         */
        public void copyFrom(FlexLayoutParams source) {
            // A null source leaves this object unchanged.
            if (source == null) {
                return;
            }
            // Merges rather than replaces: keys present in source overwrite, and keys only in this
            // object stay.
            for (int i = 0; i < source.floatValues.size(); i++) {
                floatValues.put(source.floatValues.keyAt(i), source.floatValues.valueAt(i));
            }

            for (int i = 0; i < source.stringValues.size(); i++) {
                this.stringValues.put(source.stringValues.keyAt(i), source.stringValues.valueAt(i));
            }
        }

        /**
         * True only for a float above zero or a non-empty string. A stored 0 and a missing key,
         * which reads as -1, both give false.
         */
        public boolean hasWidth() {
            return UnboxGuard.unboxFloat(floatValues.get(55, -1F)) > 0F || !TextUtils.isEmpty(stringValues.get(55));
        }

        /**
         * The same test for height, under key 20.
         */
        public boolean hasHeight() {
            return UnboxGuard.unboxFloat(floatValues.get(20, -1F)) > 0F || !TextUtils.isEmpty(stringValues.get(20));
        }
    }

    // region 系统方法.系列

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Returning false for other params makes ViewGroup.addView convert them through
        // generateLayoutParams(ViewGroup.LayoutParams), so each child added that way ends up with
        // FlexLayoutParams.
        return p instanceof FlexLayoutParams;
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        // Used for children added without params; MATCH_PARENT on both axes means neither size key
        // is set.
        return new FlexLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        // Used when children are inflated from XML inside this layout.
        return new FlexLayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new FlexLayoutParams(p);
    }
    // endregion

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
    }
}
