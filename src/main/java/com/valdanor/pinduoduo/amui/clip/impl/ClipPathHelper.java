/*
 * Gives a view a rounded-rectangle or circle shape with an optional outline, by erasing pixels
 * outside a path. The path is built from the view size minus padding. init reads the styled
 * attributes and creates bounds, clipPath, clipRegion and paint, so it must run before
 * onSizeChanged or draw, which would otherwise dereference null fields. onSizeChanged rebuilds the
 * path, and draw first paints the outline, then masks everything outside the shape.
 * updateStrokeColor resolves a stateful stroke color from the view's current state and hands it to
 * views implementing StrokeColorable.
 */
package com.valdanor.pinduoduo.amui.clip.impl;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.amui.clip.stroke.StrokeColorable;
import com.valdanor.station.R;

import java.util.ArrayList;

public class ClipPathHelper {
    public boolean clipEnabled;
    /**
     * Holds x/y radius pairs in the order top-left, top-right, bottom-right, bottom-left, which is
     * the layout Path.addRoundRect expects; init fills it.
     */
    public float[] cornerRadii = new float[8];

    public RectF bounds;
    public Path clipPath;
    public Region clipRegion;

    public int strokeColor;
    public int defaultStrokeColor;
    public int strokeWidth;
    public ColorStateList strokeColorList;

    public Paint paint;

    public boolean circle;


    public ClipStateListener listener;
    public boolean dirty;

    /**
     * Read once per instance. It only chooses which SDK level switches drawClip from the DST_IN
     * path fill to the inverted-path DST_OUT mask.
     */
    private final boolean useClipPath = AbTest.instance().isFlowControl("amui_library_enable_use_clip_path_5750", true);

    public ClipPathHelper() {
        circle = false;
    }

    /**
     * 初始化参数
     *
     * @param context
     * @param attrs
     */
    public void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ClipAttrs);
        circle = a.getBoolean(1, false);
        strokeColorList = a.getColorStateList(7);
        if (strokeColorList != null) {
            strokeColor = strokeColorList.getDefaultColor();
            defaultStrokeColor = strokeColorList.getDefaultColor();
        } else {
            strokeColor = Color.WHITE;
            defaultStrokeColor = Color.WHITE;
        }
        strokeWidth = a.getDimensionPixelSize(8, 0);
        clipEnabled = a.getBoolean(0, false);
        // Used as the fallback for each corner that has no value of its own. For example, with a
        // shared radius of 8 and only top-left set to 12, cornerRadii becomes [12,12,8,8,8,8,8,8].
        int bothRadius = a.getDimensionPixelSize(2, 0);

        int topLeftRadius = a.getDimensionPixelSize(5, bothRadius);
        int topRightRadius = a.getDimensionPixelSize(6, bothRadius);
        int bottomLeftRadius = a.getDimensionPixelSize(3, bothRadius);
        int bottomRightRadius = a.getDimensionPixelSize(4, bothRadius);
        // The values are already copied into locals, so recycling here, before cornerRadii is
        // filled, loses nothing.
        a.recycle();
        cornerRadii[0] = cornerRadii[1] = topLeftRadius;
        cornerRadii[2] = cornerRadii[3] = topRightRadius;
        cornerRadii[4] = cornerRadii[5] = bottomRightRadius;
        cornerRadii[6] = cornerRadii[7] = bottomLeftRadius;
        bounds = new RectF();
        clipPath = new Path();
        clipRegion = new Region();
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    public void onSizeChanged(View view, int w, int h) {
        // The bounds always start at the origin, so later code treats width and height as the full
        // view size.
        bounds.set(0, 0, w, h);
        updatePath(view);
    }

    public void updatePath(View view) {
        int width = (int) bounds.width();
        int height = (int) bounds.height();
        RectF tempRectF = new RectF();
        tempRectF.left = view.getPaddingLeft();
        tempRectF.top = view.getPaddingTop();
        tempRectF.right = width - view.getPaddingRight();
        tempRectF.bottom = height - view.getPaddingBottom();
        clipPath.reset();

        if (circle) {
            // The radius is half the smaller side of the padded area, so the circle fits inside
            // it. For example, a 100x60 padded area gives r = 30.
            float r = tempRectF.width() >= tempRectF.height() ? tempRectF.height() / 2F : tempRectF.width() / 2F;
            // The center comes from the full view size with integer division, not from the padded
            // rectangle. For example, a width of 101 gives x = 50, and uneven padding leaves the
            // circle centered on the view rather than on the content.
            PointF center = new PointF(width / 2, height / 2);

            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                clipPath.addCircle(center.x, center.y, r, Path.Direction.CW);
                clipPath.moveTo(0, 0);
                clipPath.moveTo(width, height);
            } else {
                clipPath.moveTo(tempRectF.left, center.y - r);
                clipPath.addCircle(center.x, center.y - r + r, r, Path.Direction.CW);
            }
        } else {
            clipPath.addRoundRect(tempRectF, cornerRadii, Path.Direction.CW);
        }
        // The region is the path limited to the padded rectangle, and it is recomputed on every
        // path rebuild.
        Region newClip = new Region((int) tempRectF.left, (int) tempRectF.top, (int) tempRectF.right, (int) tempRectF.bottom);
        clipRegion.setPath(clipPath, newClip);
    }

    /**
     * The stroke must come before the clip, so the clip's mask also trims the outer half of the
     * stroke.
     */
    public void draw(Canvas canvas) {
        drawStroke(canvas);
        drawClip(canvas);
    }

    public void drawStroke(Canvas canvas) {
        if (strokeWidth > 0) {
            // The paint width is doubled and centered on the path edge. DST_OUT first erases that
            // band of content, then SRC_OVER paints it in strokeColor. After drawClip erases the
            // area outside the shape, only strokeWidth pixels remain visible inside; for example,
            // strokeWidth 3 gives a 6 px band, of which 3 px survive.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            paint.setColor(Color.WHITE);
            paint.setStrokeWidth(strokeWidth * 2);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
            paint.setColor(strokeColor);
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawPath(clipPath, paint);
        }
    }

    public void drawClip(Canvas canvas) {
        // These must be reset because drawStroke leaves the shared paint in STROKE style with the
        // stroke color, and the mask needs a solid fill.
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.FILL);
        if (useClipPath) {
            // Path.op exists only from KITKAT on, so older levels fall back to filling the path
            // itself with DST_IN, which keeps content only where the path is drawn.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawPath(clipPath, paint);
            } else {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                Path invertPath = new Path();
                // The inverted path is the whole bounds rectangle minus the shape, so DST_OUT
                // erases everything outside it, including the padding area.
                invertPath.addRect(0, 0, (int) bounds.width(), (int) bounds.height(), Path.Direction.CW);
                invertPath.op(clipPath, Path.Op.DIFFERENCE);
                canvas.drawPath(invertPath, paint);
            }
        } else {
            if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
                canvas.drawPath(clipPath, paint);
            } else {
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                Path invertPath = new Path();
                invertPath.addRect(0, 0, (int) bounds.width(), (int) bounds.height(), Path.Direction.CW);
                invertPath.op(clipPath, Path.Op.DIFFERENCE);
                canvas.drawPath(invertPath, paint);
            }
        }
    }

    public interface ClipStateListener {
        void onStateChanged(View view, boolean pressed);
    }

    /**
     * This does nothing unless the view implements StrokeColorable and the color list is stateful.
     * The resolved color is pushed to the view, and the helper's own strokeColor field is left
     * unchanged.
     */
    public void updateStrokeColor(View view) {
        if (view instanceof StrokeColorable) {
            ArrayList<Integer> stateList = new ArrayList<>();
            if (view instanceof Checkable) {
                // Any Checkable view is marked checkable, and it is marked checked only when
                // isChecked returns true.
                stateList.add(android.R.attr.state_checkable);
                if (((Checkable) view).isChecked()) {
                    stateList.add(android.R.attr.state_checked);
                }
            }
            if (view.isEnabled()) {
                stateList.add(android.R.attr.state_enabled);
            }
            if (view.isFocused()) {
                stateList.add(android.R.attr.state_focused);
            }
            if (view.isPressed()) {
                stateList.add(android.R.attr.state_pressed);
            }
            if (view.isHovered()) {
                stateList.add(android.R.attr.state_hovered);
            }
            if (view.isSelected()) {
                stateList.add(android.R.attr.state_selected);
            }
            if (view.isActivated()) {
                stateList.add(android.R.attr.state_activated);
            }
            if (view.hasWindowFocus()) {
                stateList.add(android.R.attr.state_window_focused);
            }

            if (strokeColorList != null && strokeColorList.isStateful()) {
                // The list is copied into the int[] that ColorStateList.getColorForState needs.
                // The list picks the first entry whose states all match and returns
                // defaultStrokeColor when none do.
                int[] arr = new int[NullSafeOps.safeArrayListSize(stateList)];
                for (int i = 0; i < NullSafeOps.safeArrayListSize(stateList); i++) {
                    arr[i] = UnboxGuard.unboxInteger((Integer) NullSafeOps.safeArrayListGet(stateList, i));
                }
                int stroke = strokeColorList.getColorForState(arr, defaultStrokeColor);
                ((StrokeColorable) view).setStrokeColor(stroke);
            }
        }
    }
}
