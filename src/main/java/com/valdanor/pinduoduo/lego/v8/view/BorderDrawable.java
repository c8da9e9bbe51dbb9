/*
 * Paints a rounded rectangle filled with a linear gradient and, optionally, outlined by a solid or
 * dashed stroke. The setters store colors, stops, angle, radii and stroke. updatePath and
 * updateShader turn these into an inset path and gradient endpoints, and both rerun on every
 * bounds change, so draw only replays the cached path with the two paints.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

import com.tencent.mars.xlog.PLog;

public class BorderDrawable extends Drawable {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();
    /**
     * Four x/y radius pairs, one per corner, as Path.addRoundRect reads them; any replacement
     * needs at least eight values.
     */
    private float[] cornerRadii = new float[]{0, 0, 0, 0, 0, 0, 0, 0};
    private int[] colors;
    private float[] positions;
    /**
     * Degrees. It is read only inside updateShader, so a new angle takes effect at the next color,
     * stop or bounds change.
     */
    private float angle;
    private Paint strokePaint;
    // physical stroke width
    private int strokeWidth;

    public void setColors(int[] colors) {
        this.colors = colors;
        updateShader();
    }

    public void setPositions(float[] stops) {
        this.positions = stops;
        updateShader();
    }

    public void setAngle(float angle) {
        this.angle = angle;
    }

    /**
     * Width, color and dash reach the paint at once, but the path inset picks up strokeWidth only
     * at the next updatePath, so set the stroke before bounds or radii. A dashGap of zero or less
     * clears any dash and gives a solid line.
     */
    public void setStroke(int strokePXWidth, int color, float dashGap, float dashWidth) {
        if (strokePaint == null) {
            strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        strokePaint.setStrokeWidth(strokePXWidth);
        strokePaint.setColor(color);
        DashPathEffect dashPathEffect = null;
        if (dashGap > 0) {
            dashPathEffect = new DashPathEffect(new float[]{dashWidth, dashGap}, 0);
        }
        strokePaint.setPathEffect(dashPathEffect);
        strokeWidth = strokePXWidth;
    }

    @Override
    public void draw(Canvas canvas) {
        if (rect.isEmpty()) {
            return;
        }
        try {
            boolean s = strokePaint != null && strokePaint.getStrokeWidth() > 0;
            canvas.drawPath(path, fillPaint);
            if (s) {
                canvas.drawPath(path, strokePaint);
            }
        } catch (Exception e) {
            e.printStackTrace();
            PLog.e("LinearGradientDrawable", "draw fails", e);
        }
    }

    private void updatePath() {
        Rect bounds = getBounds();

        // The stroke is centered on the path, so insetting by half its width keeps it inside the
        // bounds: width 4 over bounds 0..100 gives a path from 2 to 98.
        float d = strokeWidth * 0.5f;
        rect.set(bounds.left + d, bounds.top + d, bounds.right - d, bounds.bottom - d);
        path.reset();
        path.addRoundRect(rect, cornerRadii, Path.Direction.CW);
    }

    @Override
    public void setAlpha(int alpha) {
        // no-op
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // no-op
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    public void setCornerRadii(float[] radii) {
        this.cornerRadii = radii;
        updatePath();
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        updatePath();
        updateShader();
    }

    private void updateShader() {
        // No shader is built without colors, or when stops are given but their count differs from
        // the colors; null stops let LinearGradient space the colors evenly.
        if (colors == null || positions != null && colors.length != positions.length) {
            return;
        }
        Rect bounds = getBounds();
        int[] size = new int[]{bounds.width(), bounds.height()};

        // Normalizes into 0..360: -90 % 360 stays -90, which then becomes 270.
        this.angle = this.angle % 360;
        if (this.angle < 0) {
            this.angle += 360;
        }

        double[] start;
        double[] end;
        // The four axis angles are set directly: 0 runs bottom to top, 90 left to right, 180 top
        // to bottom, 270 right to left.
        if (this.angle == 0f) {
            start = new double[]{0, size[1]};
            end = new double[]{0, 0};
        } else if (this.angle == 90f) {
            start = new double[]{0, 0};
            end = new double[]{size[0], 0};
        } else if (this.angle == 180f) {
            start = new double[]{0, 0};
            end = new double[]{0, size[1]};
        } else if (this.angle == 270f) {
            start = new double[]{size[0], 0};
            end = new double[]{0, 0};
        } else {
            // k1 is the slope of the gradient direction with y pointing up, k2 is the
            // perpendicular slope, and p is the corner, relative to the center, that the direction
            // points toward.
            double k1 = Math.tan(toRadians(90 - this.angle));
            double middleSizeX = size[0] / 2d;
            double middleSizeY = size[1] / 2d;
            double k2 = -1 / k1;
            double[] p;
            if (this.angle < 90) {
                p = new double[]{middleSizeX, middleSizeY};
            } else if (this.angle < 180) {
                p = new double[]{middleSizeX, -middleSizeY};
            } else if (this.angle < 270) {
                p = new double[]{-middleSizeX, -middleSizeY};
            } else {
                p = new double[]{-middleSizeX, middleSizeY};
            }
            // The direction line y = k1*x meets the perpendicular through p at the offset from the
            // center to the end point; for 45 degrees on 100x100, k1 = 1, k2 = -1, p = (50, 50), b
            // = 100, x = 50, y = 50.
            double b = p[1] - k2 * p[0];
            // 方程组求解
            double x = b / (k1 - k2);
            double y = k2 * x + b;

            // y is negated back into screen coordinates, so 45 degrees yields start (0, 100) and
            // end (100, 0), bottom-left to top-right.
            start = new double[]{middleSizeX - x, middleSizeY + y};
            end = new double[]{middleSizeX + x, middleSizeY - y};
        }

        LinearGradient linearGradient = new LinearGradient((float) start[0], (float) start[1], (float) end[0], (float) end[1], colors, positions, Shader.TileMode.CLAMP);
        fillPaint.setShader(linearGradient);
    }

    private double toRadians(double d) {
        return 2 * d * Math.PI / 360;
    }
}
