/*
 * Clips a ConstraintLayout's drawing to a rounded rectangle whose four corner radii come from XML
 * attributes. The attributes are read once at construction into per-corner fields, which are
 * copied into an eight-value array in the order Path.addRoundRect reads it. The bounds rectangle
 * follows the view size in onSizeChanged and onRestoreInstanceState, and draw rebuilds the path
 * from bounds and radii on every frame before clipping. Saved state stores the radii array next to
 * the superclass state in a Bundle, and restore reads the corner fields back from it.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;

import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

public class RoundedCornerConstraintLayout extends ConstraintLayout {

    /**
     * 2dp converted to pixels once, when the class loads.
     */
    protected static final int DEFAULT_RADIUS = ScreenUtil.dip2px(2.0f);
    private static final String DATA_SUPER_DATA = "super_data";
    private static final String DATA_RADII = "data_radii";
    /**
     * 整体的圆角值
     */
    private float radius;
    /**
     * 左上圆角值
     */
    private float radiusLeftTop;
    /**
     * 右上圆角值
     */
    private float radiusRightTop;
    /**
     * 右下圆角值
     */
    private float radiusRightBottom;
    /**
     * 左下圆角值
     */
    private float radiusLeftBottom;
    /**
     * 上述圆角值的数组
     */
    private float[] radii;
    private Path path;
    private RectF bounds;

    public RoundedCornerConstraintLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }


    public RoundedCornerConstraintLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);

    }

    private void init(Context context, AttributeSet attrs) {
        readAttributes(context, attrs);
        // Two entries per corner (x then y radius), in the order top-left, top-right,
        // bottom-right, bottom-left. It is filled after readAttributes because updateRadiiArray
        // copies the fields that call sets.
        radii = new float[8];
        updateRadiiArray();

        // path
        path = new Path();
    }

    private void updateRadiiArray() {
        radii[0] = radii[1] = radiusLeftTop;
        radii[2] = radii[3] = radiusRightTop;
        radii[4] = radii[5] = radiusRightBottom;
        radii[6] = radii[7] = radiusLeftBottom;
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        // With no attributes every radius stays 0, so the clip is a plain rectangle.
        if (attrs == null) {
            return;
        }
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundedCornerConstraintLayout);

        // A nonzero overall radius wins over the per-corner attributes, so the corner values are
        // only read when the overall radius resolves to zero; the fallback is DEFAULT_RADIUS
        // unless a per-corner attribute is set.
        boolean hasCornerRadius = ta.hasValue(1) || ta.hasValue(2) || ta.hasValue(3) || ta.hasValue(4);
        // Example: no attribute set gives 2dp on every corner; only index 2 set to 8dp gives
        // radius 0, so top-left is 8dp and the other corners are 0.
        radius = ta.getDimension(0, hasCornerRadius ? 0.0f : DEFAULT_RADIUS);
        if (radius != 0) {
            radiusLeftTop = radius;
            radiusLeftBottom = radius;
            radiusRightTop = radius;
            radiusRightBottom = radius;
        } else {
            // Index mapping used here: 2 is top-left, 1 is bottom-left, 4 is top-right, 3 is
            // bottom-right.
            radiusLeftTop = ta.getDimension(2, 0.0f);
            radiusLeftBottom = ta.getDimension(1, 0.0f);
            radiusRightTop = ta.getDimension(4, 0.0f);
            radiusRightBottom = ta.getDimension(3, 0.0f);
        }
        // The TypedArray goes back to the framework pool, so it must not be read after this.
        ta.recycle();
    }

    @Override
    public void draw(Canvas canvas) {
        // save and restore bracket the clip so it limits only this view's drawing, not later
        // drawing on the same canvas.
        canvas.save();
        // Without reset, each frame would add one more round rectangle to the path.
        path.reset();
        // onSizeChanged normally creates bounds; this covers a draw that happens first.
        if (bounds == null) {
            bounds = new RectF(0, 0, getWidth(), getHeight());
        }
        path.addRoundRect(bounds, radii, Path.Direction.CW);
        canvas.clipPath(path);
        super.draw(canvas);
        canvas.restore();
    }


    /**
     * Returns 0 whenever the per-corner attributes were used instead of one overall radius.
     */
    public float getRadius() {
        return radius;
    }

    public float getRadiusLeftBottom() {
        return radiusLeftBottom;
    }

    public float getRadiusLeftTop() {
        return radiusLeftTop;
    }

    public float getRadiusRightBottom() {
        return radiusRightBottom;
    }

    public float getRadiusRightTop() {
        return radiusRightTop;
    }


    @Override
    public void onRestoreInstanceState(Parcelable state) {
        if (bounds == null) {
            bounds = new RectF(0, 0, getWidth(), getHeight());
        } else {
            bounds.right = getWidth();
            bounds.bottom = getHeight();
        }
        // The cast expects the Bundle built by onSaveInstanceState.
        Bundle bundle = (Bundle) state;
        radii = bundle.getFloatArray(DATA_RADII);
        // Only the even (x) entries are read back into the corner fields.
        if (radii != null) {
            radiusLeftTop = radii[0];
            radiusRightTop = radii[2];
            radiusRightBottom = radii[4];
            radiusLeftBottom = radii[6];
        }
        super.onRestoreInstanceState(bundle.getParcelable(DATA_SUPER_DATA));
    }

    @Override
    public Parcelable onSaveInstanceState() {
        Bundle bundle = new Bundle();
        // The superclass state is nested under its own key so restore can pass it back unchanged.
        bundle.putParcelable(DATA_SUPER_DATA, super.onSaveInstanceState());
        bundle.putFloatArray(DATA_RADII, radii);
        return bundle;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The origin stays at 0,0 and only the right and bottom edges track the new size.
        if (bounds == null) {
            bounds = new RectF(0, 0, getWidth(), getHeight());
        } else {
            bounds.right = getWidth();
            bounds.bottom = getHeight();
        }
    }
}
