/*
 * Draws a bubble background behind a single child: a soft rounded-rectangle shadow sized to the
 * child, plus a small triangular pointer on its top or bottom edge. dispatchDraw paints the shadow
 * and the pointer before the children, so the child sits on top. The pointer's shape comes from
 * triangleLength, triangleShowRatio and triangleAlign. It is built once into trianglePath and
 * reused, and each setter that changes the shape clears that path so the next draw rebuilds it.
 * The two shadow passes and the pointer's circle all use shadowPaint, whose fill is transparent,
 * so only the blurred shadow shows.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

/**
 *        @文件名 :  BubbleShadowView.java
 *        @说明:  气泡的阴影背景（目前是白色背景）
 **/
public class BubbleShadowView extends FrameLayout {

    /**
     * Pixel defaults converted from 8dp and 4dp at class load; the 8dp value is also the default
     * shadow blur radius.
     */
    public static final int DEFAULT_TRIANGLE_LENGTH = ScreenUtil.dip2px(8);
    public static final int DEFAULT_CORNER_RADIUS = ScreenUtil.dip2px(4);
    private RectF contentRect;
    private int shadowRadius;
    private int triangleLength;
    private int triangleColor;
    /**
     * Expected values are "align_top", "align_bottom" or "align_none"; any other value draws no
     * circle and gets an empty path.
     */
    private String triangleAlign = "align_top";
    /**
     * Horizontal position of the pointer's centre as a fraction of the measured width; with the
     * default 0.32 and a 300px wide view, the centre is at x = 96.
     */
    private float triangleShowRatio;
    private Paint trianglePaint;
    private Paint shadowPaint;
    /**
     * Cached pointer outline; null means it is rebuilt on the next draw.
     */
    private Path trianglePath;
    private int shadowColor;
    private int cornerRadius;

    public BubbleShadowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        triangleColor = 0xffffffff;
        contentRect = new RectF();
        initAttributes(context, attrs);
    }

    public BubbleShadowView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        triangleColor = 0xffffffff;
        contentRect = new RectF();
        initAttributes(context, attrs);
    }

    /**
     * Reads the XML attributes, falling back to a white pointer, the default shadow colour and the
     * dp defaults above; an empty triangle_align keeps "align_top".
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.BubbleShadowView);
        triangleColor = typedArray.getColor(R.styleable.BubbleShadowView_triangle_color, 0xffffffff);
        shadowColor = typedArray.getColor(R.styleable.BubbleShadowView_shadow_color, 0x14000000);
        triangleLength = typedArray.getDimensionPixelSize(R.styleable.BubbleShadowView_triangle_length, DEFAULT_TRIANGLE_LENGTH);
        triangleShowRatio = typedArray.getFloat(R.styleable.BubbleShadowView_triangle_show_ratio, 0.32f);
        cornerRadius = typedArray.getDimensionPixelSize(R.styleable.BubbleShadowView_corner_radius, DEFAULT_CORNER_RADIUS);
        shadowRadius = typedArray.getDimensionPixelSize(R.styleable.BubbleShadowView_shadow_radius, DEFAULT_TRIANGLE_LENGTH);

        String align = typedArray.getString(R.styleable.BubbleShadowView_triangle_align);
        if (!TextUtils.isEmpty(align)) {
            triangleAlign = align;
        }
        typedArray.recycle();

        trianglePaint = new Paint();
        trianglePaint.setStyle(Paint.Style.FILL);
        trianglePaint.setAntiAlias(true);
        trianglePaint.setColor(triangleColor);

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.TRANSPARENT);
        shadowPaint.setAntiAlias(true);

        // setShadowLayer on non-text shapes needs software rendering on many Android versions, so
        // the view draws in a software layer to keep the shadows visible.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Requires exactly one measured child; the content rectangle starts at the padding corner and
     * takes the child's measured size.
     */
    protected void drawShadow(Canvas canvas) {
        contentRect.set(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + getChildAt(0).getMeasuredWidth(),
                getPaddingTop() + getChildAt(0).getMeasuredHeight());
        // Two passes with opposite 8px offsets spread the shadow toward the upper left and the
        // lower right, so it shows on every side of the rounded rectangle.
        shadowPaint.setShadowLayer(shadowRadius, -8, -8, shadowColor);
        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, shadowPaint);

        shadowPaint.setShadowLayer(shadowRadius, 8, 8, shadowColor);
        canvas.drawRoundRect(contentRect, cornerRadius, cornerRadius, shadowPaint);
    }

    protected void drawTriangle(Canvas canvas) {
        if (NullSafeOps.safeStringEquals("align_none", triangleAlign)) {
            return;
        }
        if (trianglePath == null) {
            trianglePath = createTrianglePath();
        }
        // 等腰三角形的高
        float h = (float) (triangleLength / Math.sqrt(2) * 2) / 2;
        // A circle of radius h, centred on the middle of the pointer's base and drawn with the
        // transparent paint, casts the pointer's shadow; the filled path is painted over it
        // afterwards.
        shadowPaint.setShadowLayer(shadowRadius, -8, -8, shadowColor);
        if (NullSafeOps.safeStringEquals("align_top", triangleAlign)) {
            canvas.drawCircle(getMeasuredWidth() * triangleShowRatio, getPaddingTop(),
                    h, shadowPaint);
        } else if (NullSafeOps.safeStringEquals("align_bottom", triangleAlign)){
            canvas.drawCircle(getMeasuredWidth() * triangleShowRatio, getPaddingTop() + getChildAt(0).getMeasuredHeight(),
                    h, shadowPaint);
        }

        canvas.drawPath(trianglePath, trianglePaint);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Both shadow and pointer read getChildAt(0), so they are drawn only with exactly one
        // child; with none or several children, only the children are drawn.
        if (getChildCount() == 1) {
            drawShadow(canvas);
            drawTriangle(canvas);
        }
        super.dispatchDraw(canvas);
    }

    /**
     * Builds a right-angled isosceles triangle whose legs are triangleLength long. Its base runs
     * along the child's top edge with the apex up into the padding (align_top), or along its
     * bottom edge with the apex pointing down (align_bottom). The horizontal position uses the
     * width measured at build time, and the cached path keeps it until a setter clears it.
     */
    protected Path createTrianglePath() {
        Path path = new Path();
        // 等腰三角形的底
        float l = (float) (triangleLength / Math.sqrt(2) * 2);
        // 等腰三角形的高
        float h = l / 2;
        float centerX = getMeasuredWidth() * triangleShowRatio;
        float startX = centerX - l / 2;

        float startY;

        if (NullSafeOps.safeStringEquals("align_top", triangleAlign)) {
            startY = getPaddingTop();
            path.moveTo(startX, startY); // left
            path.lineTo(startX + l / 2, startY - h); // top
            path.lineTo(startX + l, startY); // right
        } else if (NullSafeOps.safeStringEquals("align_bottom", triangleAlign)) {
            startY = getPaddingTop() + getChildAt(0).getMeasuredHeight();
            path.moveTo(startX, startY); // left
            path.lineTo(startX + l / 2, startY + h); // bottom
            path.lineTo(startX + l, startY); // right
        }
        // For an unrecognized alignment no point was added, so the closed path stays empty.
        path.close();

        return path;
    }

    /**
     * An equal value, compared null-safely, does nothing; otherwise the cached path is dropped so
     * it is rebuilt for the new side.
     */
    public void setTriangleAlign(String align) {
        if (!NullSafeOps.safeStringEquals(triangleAlign, align)) {
            triangleAlign = align;
            trianglePath = null;
            invalidate();
        }
    }

    /**
     * A colour change only updates the paint, so the cached path is kept.
     */
    public void setTriangleColor(int color) {
        if (color != triangleColor) {
            triangleColor = color;
            trianglePaint.setColor(color);
            invalidate();
        }
    }

    /**
     * Length changes the outline, so the cached path is dropped as well as redrawn.
     */
    public void setTriangleLength(int length) {
        if (length != triangleLength) {
            triangleLength = length;
            trianglePath = null;
            invalidate();
        }
    }

    /**
     * Ratio moves the pointer horizontally, so the path is rebuilt on the next draw.
     */
    public void setTriangleShowRatio(float ratio) {
        if (ratio != triangleShowRatio) {
            triangleShowRatio = ratio;
            trianglePath = null;
            invalidate();
        }
    }
}
