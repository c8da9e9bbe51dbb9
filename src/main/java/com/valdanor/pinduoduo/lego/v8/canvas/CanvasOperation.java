package com.valdanor.pinduoduo.lego.v8.canvas;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;

/**
 * One queued drawing call of LegoCanvasView: the rendering state at the time of the call (a
 * copy, so later state changes do not alter it) and what to draw: a filled or stroked path or
 * rect, a clip, a cleared rect, an image or a text. Paths are already in view coordinates; rects,
 * images and text are drawn through the snapshot's transform.
 */
public class CanvasOperation {
    private static final int MODE_FILL = 0;
    private static final int MODE_STROKE = 1;
    private static final int MODE_CLIP = 2;
    private static final int MODE_CLEAR = 3;

    private final CanvasRenderingContext state;
    private int mode = MODE_FILL;
    private RectF rect;
    private Path path;

    private Bitmap image;
    private Rect imageSource;
    private RectF imageDestination;

    private String text;
    private float textX;
    private float textY;
    private Paint.Style textStyle;

    private int styleType;
    private int styleColor;
    private Shader styleShader;

    public CanvasOperation(CanvasRenderingContext context) {
        this.state = context.copy(null);
        useFillStyle();
    }

    private void useFillStyle() {
        styleType = state.fillStyleType;
        styleColor = state.fillColor;
        styleShader = state.fillStyleType == CanvasRenderingContext.STYLE_PATTERN ? state.fillPattern : state.fillShader;
    }

    void useStrokeStyle(int type, int color, Shader shader) {
        styleType = type;
        styleColor = color;
        styleShader = shader;
    }

    public void setFillMode() {
        mode = MODE_FILL;
        useFillStyle();
    }

    public void setStrokeMode() {
        mode = MODE_STROKE;
        useStrokeStyle(state.strokeStyleType, state.strokeColor, state.strokeShader);
    }

    public void setClipMode() {
        mode = MODE_CLIP;
    }

    public void setRect(RectF rect) {
        this.rect = rect;
    }

    public void setClearRect(RectF rect) {
        this.rect = rect;
        mode = MODE_CLEAR;
    }

    public void setPath(Path path) {
        this.path = path;
    }

    /**
     * Zero source width or height means the whole image; zero destination width or height means
     * the source's size.
     */
    public void setImage(Bitmap image, float sX, float sY, float sWidth, float sHeight,
                         float dX, float dY, float dWidth, float dHeight) {
        this.image = image;
        if (image == null) {
            return;
        }
        if (sWidth <= 0 || sHeight <= 0) {
            imageSource = new Rect(0, 0, image.getWidth(), image.getHeight());
        } else {
            imageSource = new Rect(Math.round(sX), Math.round(sY), Math.round(sX + sWidth), Math.round(sY + sHeight));
        }
        float width = dWidth > 0 ? dWidth : imageSource.width();
        float height = dHeight > 0 ? dHeight : imageSource.height();
        imageDestination = new RectF(dX, dY, dX + width, dY + height);
    }

    public void setText(String text, float x, float y, Paint.Style style) {
        this.text = text;
        this.textX = x;
        this.textY = y;
        this.textStyle = style;
    }

    /**
     * Font size, typeface and alignment of the snapshot on the paint.
     */
    public void applyTextStyle(Paint paint) {
        if (state.textSize > 0) {
            paint.setTextSize(state.textSize);
        }
        if (state.typeface != null) {
            paint.setTypeface(state.typeface);
        }
        paint.setTextAlign(state.textAlign);
    }

    /**
     * The composite mode this operation is drawn with onto what is under it; null for source-over.
     */
    public PorterDuffXfermode getXfermode() {
        return state.compositeMode == null ? null : new PorterDuffXfermode(state.compositeMode);
    }

    public boolean contains(float x, float y) {
        if (path != null) {
            RectF bounds = new RectF();
            path.computeBounds(bounds, true);
            Region clip = new Region(Math.round(bounds.left) - 1, Math.round(bounds.top) - 1,
                    Math.round(bounds.right) + 1, Math.round(bounds.bottom) + 1);
            Region region = new Region();
            region.setPath(path, clip);
            return region.contains(Math.round(x), Math.round(y));
        }
        if (rect != null) {
            RectF mapped = new RectF();
            state.matrix.mapRect(mapped, rect);
            return mapped.contains(x, y);
        }
        return false;
    }

    /**
     * This operation alone, drawn on a transparent bitmap of the canvas's size (for blending it
     * with a composite mode); null for an empty canvas.
     */
    public Bitmap drawToBitmap(Canvas canvas, Paint paint) {
        int width = canvas.getWidth();
        int height = canvas.getHeight();
        if (width <= 0 || height <= 0) {
            return null;
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), paint);
        return bitmap;
    }

    private void preparePaint(Paint paint, Paint.Style style) {
        paint.setXfermode(null);
        paint.setStyle(style);
        paint.setStrokeWidth(state.lineWidth);
        paint.setStrokeCap(state.lineCap);
        paint.setStrokeJoin(state.lineJoin);
        paint.setStrokeMiter(state.miterLimit);
        paint.setPathEffect(style == Paint.Style.STROKE && state.lineDash != null
                ? new DashPathEffect(state.lineDash, state.lineDashOffset) : null);
        if (styleType == CanvasRenderingContext.STYLE_COLOR || styleShader == null) {
            paint.setShader(null);
            paint.setColor(styleColor);
        } else {
            paint.setColor(0xFF000000);
            paint.setShader(styleShader);
        }
        paint.setAlpha(Math.round(Color.alpha(paint.getColor()) * state.globalAlpha));
        if (state.shadowBlur > 0 || state.shadowOffsetX != 0 || state.shadowOffsetY != 0) {
            paint.setShadowLayer(Math.max(state.shadowBlur, 0.01f), state.shadowOffsetX, state.shadowOffsetY, state.shadowColor);
        } else {
            paint.clearShadowLayer();
        }
        paint.setMaskFilter(null);
    }

    public void draw(Canvas canvas, Paint paint) {
        switch (mode) {
            case MODE_CLIP:
                if (path != null) {
                    canvas.clipPath(path);
                }
                return;
            case MODE_CLEAR:
                if (rect != null) {
                    int save = canvas.save();
                    canvas.concat(state.matrix);
                    Paint clear = new Paint();
                    clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                    canvas.drawRect(rect, clear);
                    canvas.restoreToCount(save);
                }
                return;
            default:
                break;
        }
        Paint.Style style = mode == MODE_STROKE ? Paint.Style.STROKE : Paint.Style.FILL;
        if (text != null) {
            preparePaint(paint, textStyle);
            applyTextStyle(paint);
            int save = canvas.save();
            canvas.concat(state.matrix);
            canvas.drawText(text, textX, textY, paint);
            canvas.restoreToCount(save);
        } else if (image != null) {
            preparePaint(paint, Paint.Style.FILL);
            paint.setAlpha(Math.round(255 * state.globalAlpha));
            int save = canvas.save();
            canvas.concat(state.matrix);
            canvas.drawBitmap(image, imageSource, imageDestination, paint);
            canvas.restoreToCount(save);
        } else if (path != null) {
            preparePaint(paint, style);
            canvas.drawPath(path, paint);
        } else if (rect != null) {
            preparePaint(paint, style);
            int save = canvas.save();
            canvas.concat(state.matrix);
            canvas.drawRect(rect, paint);
            canvas.restoreToCount(save);
        }
    }
}
