/*
 * Draws a popup background: a rounded rectangle with an arrow on one edge, plus an optional outer
 * blur shadow; the constructor installs it as the view's background. The setters only store
 * values. onBoundsChange turns the gravity flags, offsets and radii into one Path, and draw paints
 * that path twice, first the shadow and then the fill. applyPadding widens the view's padding once
 * so the content stays clear of the shadow band and the arrow. The path is rebuilt only on bounds
 * changes, so geometry setters take effect at the next bounds change, while colors are read at
 * each draw.
 */
package com.valdanor.pinduoduo.amui.popupwindow;

import static com.valdanor.pinduoduo.amui.popupwindow.rule.FlagUtils.hasAllFlags;

import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.View;

public class ArrowDrawable extends Drawable {
    private Path path;
    /**
     * One paint serves both passes; draw switches its mask filter and color each time.
     */
    private Paint paint;
    private int cornerRadius;
    /**
     * Serves as the band reserved on the arrow's edge and as the arrow's half-width. For the
     * middle placements it is also the arrow's distance from a side.
     */
    private int arrowOffset;
    // Arrow edge flags: 1 top, 16 bottom, 32 left, 512 right
    private int arrowGravity;
    /**
     * Shift added to the arrow point after it is placed and before it is clamped.
     */
    private int arrowOffsetX;
    private int arrowOffsetY;
    private int arrowSize;
    private int shadowRadius;
    private int shadowColor;
    private int fillColor;
    /**
     * Set by the first applyPadding call; later calls return early.
     */
    private boolean paddingApplied;

    public ArrowDrawable(View view) {
        initPaint();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // The drawable sets itself as the background, so creating one replaces the view's
            // current background.
            view.setBackground(this);
        } else {
            view.setBackgroundDrawable(this);
        }
    }

    private void initPaint() {
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        cornerRadius = 0;
        shadowRadius = 0;
        arrowOffsetX = 0;
        arrowOffsetY = 0;
        shadowColor = Color.TRANSPARENT;
        fillColor = Color.TRANSPARENT;
        // 65 = 64 + 1: the arrow sits on the top edge, arrowOffset in from the left.
        arrowGravity = 65;
        arrowOffset = 0;
        arrowSize = 0;
    }

    public void setFillColor(int fillColor) {
        this.fillColor = fillColor;
    }

    public void setShadowColor(int shadowColor) {
        this.shadowColor = shadowColor;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    @Override
    public void draw(Canvas canvas) {
        // Nothing is drawn until onBoundsChange has built the path.
        if (path == null) {
            return;
        }

        if (shadowRadius > 0) {
            // An OUTER blur paints only outside the shape, which is why onBoundsChange insets the
            // shape by shadowRadius.
            paint.setMaskFilter(new BlurMaskFilter(shadowRadius, BlurMaskFilter.Blur.OUTER));
            paint.setColor(shadowColor);
            canvas.drawPath(path, paint);
        }

        // The filter is cleared so the fill keeps sharp edges.
        paint.setMaskFilter(null);
        paint.setColor(fillColor);
        canvas.drawPath(path, paint);
    }

    public int getShadowRadius() {
        return shadowRadius;
    }

    public void setArrowOffset(int arrowOffset) {
        this.arrowOffset = arrowOffset;
    }

    public int getArrowOffset() {
        return arrowOffset;
    }

    @Override
    public int getOpacity() {
        // -3 is PixelFormat.TRANSLUCENT, since the corners and the shadow are partly transparent.
        return -3;
    }

    public void setArrowGravity(int arrowGravity) {
        this.arrowGravity = arrowGravity;
    }

    public void setArrowOffsetX(int arrowOffsetX) {
        this.arrowOffsetX = arrowOffsetX;
    }

    public void setArrowSize(int arrowSize) {
        this.arrowSize = arrowSize;
    }

    /**
     * Adds shadowRadius to every side of the view's current padding, plus arrowOffset on the side
     * named by the first matching edge bit; middle-only gravities add nothing extra. For example,
     * padding 10, shadow 4, offset 12 and gravity 65 give start 14, top 26, end 14 and bottom 14.
     * Start and end padding are used from API 17.
     */
    public void applyPadding(View view) {
        if (paddingApplied) {
            return;
        }

        paddingApplied = true;
        Rect rect = new Rect();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rect.left = view.getPaddingStart() + this.shadowRadius;
        } else {
            rect.left = view.getPaddingLeft() + this.shadowRadius;
        }

        rect.top = view.getPaddingTop() + this.shadowRadius;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            rect.right = view.getPaddingEnd() + this.shadowRadius;
        } else {
            rect.right = view.getPaddingRight() + this.shadowRadius;
        }

        rect.bottom = view.getPaddingBottom() + this.shadowRadius;
        if (hasAllFlags(arrowGravity, 32)) {
            rect.left += arrowOffset;
        } else if (hasAllFlags(arrowGravity, 1)) {
            rect.top += arrowOffset;
        } else if (hasAllFlags(arrowGravity, 512)) {
            rect.right += arrowOffset;
        } else if (hasAllFlags(arrowGravity, 16)) {
            rect.bottom += arrowOffset;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            view.setPaddingRelative(rect.left, rect.top, rect.right, rect.bottom);
        } else {
            view.setPadding(rect.left, rect.top, rect.right, rect.bottom);
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // The Path object is reused across bounds changes.
        if (path == null) {
            path = new Path();
        } else {
            path.reset();
        }

        RectF bgRect = new RectF(bounds);
        // The inset leaves room for the outer blur inside the bounds.
        bgRect.inset(this.shadowRadius, this.shadowRadius);
        PointF anchorPoint = new PointF();
        // Horizontal bits: 32 and 512 put the arrow on the left or right edge and shrink the rect
        // by arrowOffset there. 64 and 256 measure arrowOffset in from the left or right. 128 uses
        // half the full bounds width, with integer division.
        if (hasAllFlags(arrowGravity, 32)) {
            bgRect.left += this.arrowOffset;
            anchorPoint.x = bgRect.left;
        } else if (hasAllFlags(arrowGravity, 64)) {
            anchorPoint.x = bgRect.left + this.arrowOffset;
        } else if (hasAllFlags(arrowGravity, 128)) {
            anchorPoint.x = (float) (bounds.width() / 2);
        } else if (hasAllFlags(arrowGravity, 256)) {
            anchorPoint.x = bgRect.right - this.arrowOffset;
        } else if (hasAllFlags(arrowGravity, 512)) {
            bgRect.right -= this.arrowOffset;
            anchorPoint.x = bgRect.right;
        }

        // The vertical bits mirror these: 1 and 16 are the top and bottom edges, 2 and 8 are
        // offsets from the top and bottom, and 4 uses half the bounds height.
        if (hasAllFlags(arrowGravity, 1)) {
            bgRect.top += this.arrowOffset;
            anchorPoint.y = bgRect.top;
        } else if (hasAllFlags(arrowGravity, 2)) {
            anchorPoint.y = bgRect.top + this.arrowOffset;
        } else if (hasAllFlags(arrowGravity, 4)) {
            anchorPoint.y = (float) (bounds.height() / 2);
        } else if (hasAllFlags(arrowGravity, 8)) {
            anchorPoint.y = bgRect.bottom - this.arrowOffset;
        } else if (hasAllFlags(arrowGravity, 16)) {
            bgRect.bottom -= this.arrowOffset;
            anchorPoint.y = bgRect.bottom;
        }

        anchorPoint.x += this.arrowOffsetX;
        anchorPoint.y += this.arrowOffsetY;
        // Along the top or bottom edge this keeps the arrow clear of the rounded corners. For
        // example, a rect from 4 to 296 with corner 8 and offset 10 limits x to 22..278.
        if (hasAllFlags(arrowGravity, 64)
                || hasAllFlags(arrowGravity, 128)
                || hasAllFlags(arrowGravity, 256)) {
            anchorPoint.x = Math.max(anchorPoint.x, bgRect.left + (float) this.cornerRadius + (float) this.arrowOffset);
            anchorPoint.x = Math.min(anchorPoint.x, bgRect.right - (float) this.cornerRadius - (float) this.arrowOffset);
        }

        // For side arrows x is the edge itself; clamping keeps it within the rect.
        if (hasAllFlags(arrowGravity, 32)
                || hasAllFlags(arrowGravity, 512)) {
            anchorPoint.x = Math.max(anchorPoint.x, bgRect.left);
            anchorPoint.x = Math.min(anchorPoint.x, bgRect.right);
        }

        // The same corner clearance on the vertical axis, for arrows placed along the left or
        // right edge.
        if (hasAllFlags(arrowGravity, 2)
                || hasAllFlags(arrowGravity, 4)
                || hasAllFlags(arrowGravity, 8)) {
            anchorPoint.y = Math.max(anchorPoint.y, bgRect.top + (float) this.cornerRadius + (float) this.arrowOffset);
            anchorPoint.y = Math.min(anchorPoint.y, bgRect.bottom - (float) this.cornerRadius - (float) this.arrowOffset);
        }

        if (hasAllFlags(arrowGravity, 1)
                || hasAllFlags(arrowGravity, 16)) {
            anchorPoint.y = Math.max(anchorPoint.y, bgRect.top);
            anchorPoint.y = Math.min(anchorPoint.y, bgRect.bottom);
        }

        Path arrowPath = new Path();
        // With arrowSize set, the tip is rounded: 45-degree sides lead into an arc of radius
        // arrowSize that meets them tangentially. circleRadius is arrowSize·√2/2, the offset of
        // the 45-degree points on that circle. For example, size 10 gives 7.07, with the arc's
        // center 14.14 inside the nominal tip and its apex 4.14 short of it.
        if (arrowSize > 0) {
            float circleRadius = (float) Math.sqrt(2.0) * arrowSize / 2.0f;
            if (hasAllFlags(arrowGravity, 1)) {
                // Top arrow: the base runs from x - arrowOffset to x + arrowOffset along the
                // rect's top edge, and the nominal tip is arrowOffset above it. The arc sweeps
                // from 225 to 315 degrees across the top.
                arrowPath.moveTo(anchorPoint.x - (float) arrowOffset, anchorPoint.y);
                float arcCenterY = anchorPoint.y - (float) arrowOffset;
                RectF arcRect = new RectF(
                        anchorPoint.x - (float) arrowSize,
                        arcCenterY - (float) arrowSize + 2.0f * circleRadius,
                        anchorPoint.x + (float) arrowSize,
                        arcCenterY + (float) arrowSize + 2.0f * circleRadius
                );
                arrowPath.lineTo(anchorPoint.x - circleRadius, arcCenterY + circleRadius);
                arrowPath.arcTo(arcRect, 225.0f, 90.0f);
                arrowPath.lineTo(anchorPoint.x + circleRadius, arcCenterY + circleRadius);
                arrowPath.lineTo(anchorPoint.x + (float) arrowOffset, anchorPoint.y);
                arrowPath.close();
            } else if (hasAllFlags(arrowGravity, 16)) {
                // The bottom, left and right arrows mirror the top one; the signs of the sweeps
                // keep the path running from the first base point to the second.
                arrowPath.moveTo(anchorPoint.x - (float) arrowOffset, anchorPoint.y);
                float arcCenterY = anchorPoint.y + (float) arrowOffset;
                RectF arcRect = new RectF(
                        anchorPoint.x - (float) arrowSize,
                        arcCenterY - (float) arrowSize - 2.0f * circleRadius,
                        anchorPoint.x + (float) arrowSize,
                        arcCenterY + (float) arrowSize - 2.0f * circleRadius
                );
                arrowPath.lineTo(anchorPoint.x - circleRadius, arcCenterY - circleRadius);
                arrowPath.arcTo(arcRect, 135.0f, -90.0f);
                arrowPath.lineTo(anchorPoint.x + circleRadius, arcCenterY - circleRadius);
                arrowPath.lineTo(anchorPoint.x + (float) arrowOffset, anchorPoint.y);
                arrowPath.close();
            } else if (hasAllFlags(arrowGravity, 32)) {
                arrowPath.moveTo(anchorPoint.x, anchorPoint.y - (float) arrowOffset);
                float arcCenterX = anchorPoint.x - (float) arrowOffset;
                RectF arcRect = new RectF(
                        arcCenterX - (float) arrowSize + 2.0f * circleRadius,
                        anchorPoint.y - (float) arrowSize,
                        arcCenterX + (float) arrowSize + 2.0f * circleRadius,
                        anchorPoint.y + (float) arrowSize
                );
                arrowPath.lineTo(arcCenterX + circleRadius, anchorPoint.y - circleRadius);
                arrowPath.arcTo(arcRect, 225.0f, -90.0f);
                arrowPath.lineTo(arcCenterX + circleRadius, anchorPoint.y + circleRadius);
                arrowPath.lineTo(anchorPoint.x, anchorPoint.y + (float) arrowOffset);
                arrowPath.close();
            } else if (hasAllFlags(arrowGravity, 512)) {
                arrowPath.moveTo(anchorPoint.x, anchorPoint.y - (float) arrowOffset);
                float arcCenterX = anchorPoint.x + (float) arrowOffset;
                RectF arcRect = new RectF(
                        arcCenterX - (float) arrowSize - 2.0f * circleRadius,
                        anchorPoint.y - (float) arrowSize,
                        arcCenterX + (float) arrowSize - 2.0f * circleRadius,
                        anchorPoint.y + (float) arrowSize
                );
                arrowPath.lineTo(arcCenterX - circleRadius, anchorPoint.y - circleRadius);
                arrowPath.arcTo(arcRect, 315.0f, 90.0f);
                arrowPath.lineTo(arcCenterX - circleRadius, anchorPoint.y + circleRadius);
                arrowPath.lineTo(anchorPoint.x, anchorPoint.y + (float) arrowOffset);
                arrowPath.close();
            }
        } else {
            // Without arrowSize the arrow is a square diamond with half-diagonal arrowOffset,
            // centered on the arrow point.
            arrowPath.moveTo(anchorPoint.x - (float) arrowOffset, anchorPoint.y);
            arrowPath.lineTo(anchorPoint.x, anchorPoint.y - (float) arrowOffset);
            arrowPath.lineTo(anchorPoint.x + (float) arrowOffset, anchorPoint.y);
            arrowPath.lineTo(anchorPoint.x, anchorPoint.y + (float) arrowOffset);
            arrowPath.close();
        }

        // The rect and the arrow are added as separate contours of one path, so both passes draw
        // them together.
        path.addRoundRect(bgRect, this.cornerRadius, this.cornerRadius, Path.Direction.CW);
        path.addPath(arrowPath);
        // Triggers a redraw with the new path.
        invalidateSelf();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        // The filter stays on the shared paint, so it applies to both the shadow pass and the fill
        // pass.
        paint.setColorFilter(colorFilter);
    }
}
