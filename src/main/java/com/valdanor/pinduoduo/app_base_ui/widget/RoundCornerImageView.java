/*
 * Rounds the image corners by tracing a rounded-rectangle outline whose inverse fill covers only
 * the corner regions, then painting that area with the erasing paint after the image is drawn. The
 * path depends on width, height and radius, so it is rebuilt on size changes and on
 * setCornerRadius.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.valdanor.station.R;

/**
 * Clips the drawn image to a rounded rectangle. The area outside the path is drawn with DST_OUT,
 * so only pixels inside it are kept.
 */
public class RoundCornerImageView extends ImageView {

    /**
     * Radius in pixels; each corner arc sits in a 2r square, so when 2r exceeds a side the arcs
     * overlap.
     */
    private float cornerRadius;
    private Path path = new Path();
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public RoundCornerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttrs(attrs);
    }

    public RoundCornerImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initAttrs(attrs);
    }

    private void initAttrs(AttributeSet attrs) {
        // The 10dp default (30 px at density 3) is used only when no attribute set or TypedArray
        // is available. When attributes are present, an unset radius reads as 0 and the corners
        // stay square.
        int defaultCornerRadius = (int) (10 * getResources().getDisplayMetrics().density);
        if (attrs != null) {
            TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.RoundCornerImageView);
            if (a != null) {
                cornerRadius = a.getDimensionPixelSize(0, 0);
                a.recycle();
            } else {
                cornerRadius = defaultCornerRadius;
            }
        } else {
            cornerRadius = defaultCornerRadius;
        }
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        // Inverse winding makes drawPath fill everything outside the outline, which is the four
        // corner regions.
        path.setFillType(Path.FillType.INVERSE_WINDING);
        // A hardware layer is required so DST_OUT masks against this view's own pixels rather than
        // the window behind it.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // Width and height are still 0 in the constructor, so this first path has no size until
        // onSizeChanged rebuilds it.
        updatePath();
    }

    /**
     * Traces clockwise from the left edge. Each arcTo adds a quarter circle in a 2r box at one
     * corner, starting at 180, 270, 0 and 90 degrees for top-left, top-right, bottom-right and
     * bottom-left, and joins it to the previous point with a straight edge. Example: 200x100 with
     * r 20 uses the boxes (0,0,40,40), (160,0,200,40), (160,60,200,100) and (0,60,40,100).
     */
    private void updatePath() {
        float w = getWidth();
        float h = getHeight();
        path.reset();

        path.moveTo(0, 2 * cornerRadius);
        RectF rectF;

        rectF = new RectF(0, 0, cornerRadius * 2, cornerRadius * 2);
        path.arcTo(rectF, 180, 90);

        path.lineTo(w - 2 * cornerRadius, 0);
        rectF = new RectF(w - 2 * cornerRadius, 0, w, cornerRadius * 2);
        path.arcTo(rectF, 270, 90);

        path.lineTo(w, h - 2 * cornerRadius);
        rectF = new RectF(w - 2 * cornerRadius, h - 2 * cornerRadius, w, h);
        path.arcTo(rectF, 0, 90);

        path.lineTo(2 * cornerRadius, h);
        rectF = new RectF(0, h - 2 * cornerRadius, 2 * cornerRadius, h);
        path.arcTo(rectF, 90, 90);
        
        path.lineTo(0, 2 * cornerRadius);

        path.close();
    }

    private void refreshPath() {
        updatePath();
        // Queues a redraw so the new radius shows on a later frame.
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Drawn after the image so DST_OUT erases the corners from what super drew.
        canvas.drawPath(path, paint);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updatePath();
    }

    public void setCornerRadius(float cornerRadius) {
        this.cornerRadius = cornerRadius;
        refreshPath();
    }

}
