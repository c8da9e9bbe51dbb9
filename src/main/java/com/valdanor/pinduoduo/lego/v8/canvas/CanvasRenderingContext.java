package com.valdanor.pinduoduo.lego.v8.canvas;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;

import com.valdanor.pinduoduo.lego.v8.style.FontStyle;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

/**
 * The drawing state of LegoCanvasView, as an HTML canvas 2D context keeps it: the current path,
 * fill and stroke styles, line settings, text settings, shadow, alpha, composite mode and the
 * transform. Path coordinates are taken through the transform when they are added. save() keeps
 * a copy(); a CanvasOperation snapshots the state when it is queued.
 */
public class CanvasRenderingContext {
    static final int STYLE_COLOR = 0;
    static final int STYLE_SHADER = 1;
    static final int STYLE_PATTERN = 2;

    int fillStyleType = STYLE_COLOR;
    int fillColor = 0xFF000000;
    Shader fillShader;
    Shader fillPattern;

    int strokeStyleType = STYLE_COLOR;
    int strokeColor = 0xFF000000;
    Shader strokeShader;

    Path path = new Path();
    float lineWidth = 1;
    float[] lineDash;
    float lineDashOffset;
    Paint.Cap lineCap = Paint.Cap.BUTT;
    Paint.Join lineJoin = Paint.Join.MITER;
    float miterLimit = 10;

    float textSize = -1;
    Typeface typeface;
    String textBaseline = "alphabetic";
    Paint.Align textAlign = Paint.Align.LEFT;

    int shadowColor;
    float shadowBlur;
    float shadowOffsetX;
    float shadowOffsetY;
    float globalAlpha = 1;
    /**
     * Null is the canvas default, source-over.
     */
    PorterDuff.Mode compositeMode;

    Matrix matrix = new Matrix();

    public CanvasRenderingContext(Context context) {
    }

    /**
     * A deep copy: path and matrix are copied, so later calls on either do not reach the other.
     */
    public CanvasRenderingContext copy(Context context) {
        CanvasRenderingContext copy = new CanvasRenderingContext(context);
        copy.fillStyleType = fillStyleType;
        copy.fillColor = fillColor;
        copy.fillShader = fillShader;
        copy.fillPattern = fillPattern;
        copy.strokeStyleType = strokeStyleType;
        copy.strokeColor = strokeColor;
        copy.strokeShader = strokeShader;
        copy.path = new Path(path);
        copy.lineWidth = lineWidth;
        copy.lineDash = lineDash == null ? null : lineDash.clone();
        copy.lineDashOffset = lineDashOffset;
        copy.lineCap = lineCap;
        copy.lineJoin = lineJoin;
        copy.miterLimit = miterLimit;
        copy.textSize = textSize;
        copy.typeface = typeface;
        copy.textBaseline = textBaseline;
        copy.textAlign = textAlign;
        copy.shadowColor = shadowColor;
        copy.shadowBlur = shadowBlur;
        copy.shadowOffsetX = shadowOffsetX;
        copy.shadowOffsetY = shadowOffsetY;
        copy.globalAlpha = globalAlpha;
        copy.compositeMode = compositeMode;
        copy.matrix = new Matrix(matrix);
        return copy;
    }

    // region styles

    public void setFillStyleType(int type) {
        fillStyleType = type;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setFillShader(Shader shader) {
        fillShader = shader;
    }

    public void setFillPattern(Shader pattern) {
        fillPattern = pattern;
    }

    public void setStrokeStyleType(int type) {
        strokeStyleType = type;
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
    }

    public void setStrokeShader(Shader shader) {
        strokeShader = shader;
    }

    /**
     * Makes the operation draw with this context's stroke style (for strokeText).
     */
    public void applyStrokeStyle(CanvasOperation operation) {
        operation.useStrokeStyle(strokeStyleType, strokeColor, strokeShader);
    }

    public void setLineWidth(float width) {
        lineWidth = width;
    }

    public void setLineDash(float[] intervals) {
        // An empty list turns dashes off; an odd count is repeated to make it even, as in HTML.
        if (intervals == null || intervals.length == 0) {
            lineDash = null;
        } else if (intervals.length % 2 == 1) {
            lineDash = new float[intervals.length * 2];
            System.arraycopy(intervals, 0, lineDash, 0, intervals.length);
            System.arraycopy(intervals, 0, lineDash, intervals.length, intervals.length);
        } else {
            lineDash = intervals.clone();
        }
    }

    public void setLineDashOffset(float phase) {
        lineDashOffset = phase;
    }

    public void setLineCap(String cap) {
        if ("round".equals(cap)) {
            lineCap = Paint.Cap.ROUND;
        } else if ("square".equals(cap)) {
            lineCap = Paint.Cap.SQUARE;
        } else if ("butt".equals(cap)) {
            lineCap = Paint.Cap.BUTT;
        }
    }

    public void setLineJoin(String join) {
        if ("round".equals(join)) {
            lineJoin = Paint.Join.ROUND;
        } else if ("bevel".equals(join)) {
            lineJoin = Paint.Join.BEVEL;
        } else if ("miter".equals(join)) {
            lineJoin = Paint.Join.MITER;
        }
    }

    public void setMiterLimit(float limit) {
        if (limit > 0) {
            miterLimit = limit;
        }
    }

    /**
     * Font size (px), weight and style from the text attributes of the style.
     */
    public void setFont(StyleState attributes) {
        if (attributes == null) {
            return;
        }
        if (attributes.hasProp(39)) {
            textSize = attributes.textSize;
        }
        int style = Typeface.NORMAL;
        if (attributes.hasProp(49) && attributes.fontStyle == FontStyle.ITALIC) {
            style |= Typeface.ITALIC;
        }
        if (attributes.hasProp(41) && attributes.fontWeight >= 600) {
            style |= Typeface.BOLD;
        }
        typeface = Typeface.create(Typeface.DEFAULT, style);
    }

    public void setTextBaseline(String baseline) {
        if (baseline != null) {
            textBaseline = baseline;
        }
    }

    public String getTextBaseline() {
        return textBaseline;
    }

    public void setTextAlign(String align) {
        if ("center".equals(align)) {
            textAlign = Paint.Align.CENTER;
        } else if ("right".equals(align) || "end".equals(align)) {
            textAlign = Paint.Align.RIGHT;
        } else if ("left".equals(align) || "start".equals(align)) {
            textAlign = Paint.Align.LEFT;
        }
    }

    public void setShadowColor(int color) {
        shadowColor = color;
    }

    public void setShadowBlur(float blur) {
        shadowBlur = blur;
    }

    public void setShadowOffsetX(float offsetX) {
        shadowOffsetX = offsetX;
    }

    public void setGlobalAlpha(float alpha) {
        // Values outside 0..1 (and NaN) are ignored, as in HTML.
        if (alpha >= 0 && alpha <= 1) {
            globalAlpha = alpha;
        }
    }

    /**
     * HTML composite operation names; unknown names keep the current mode.
     */
    public void setGlobalCompositeOperation(String op) {
        if (op == null) {
            return;
        }
        switch (op) {
            case "source-over":
                compositeMode = null;
                break;
            case "source-in":
                compositeMode = PorterDuff.Mode.SRC_IN;
                break;
            case "source-out":
                compositeMode = PorterDuff.Mode.SRC_OUT;
                break;
            case "source-atop":
                compositeMode = PorterDuff.Mode.SRC_ATOP;
                break;
            case "destination-over":
                compositeMode = PorterDuff.Mode.DST_OVER;
                break;
            case "destination-in":
                compositeMode = PorterDuff.Mode.DST_IN;
                break;
            case "destination-out":
                compositeMode = PorterDuff.Mode.DST_OUT;
                break;
            case "destination-atop":
                compositeMode = PorterDuff.Mode.DST_ATOP;
                break;
            case "lighter":
                compositeMode = PorterDuff.Mode.ADD;
                break;
            case "copy":
                compositeMode = PorterDuff.Mode.SRC;
                break;
            case "xor":
                compositeMode = PorterDuff.Mode.XOR;
                break;
            case "multiply":
                compositeMode = PorterDuff.Mode.MULTIPLY;
                break;
            case "screen":
                compositeMode = PorterDuff.Mode.SCREEN;
                break;
            case "darken":
                compositeMode = PorterDuff.Mode.DARKEN;
                break;
            case "lighten":
                compositeMode = PorterDuff.Mode.LIGHTEN;
                break;
            default:
                break;
        }
    }

    // endregion

    // region path

    public Path getPath() {
        return path;
    }

    public void beginPath() {
        path = new Path();
    }

    public void closePath() {
        path.close();
    }

    private float[] map(float x, float y) {
        float[] point = {x, y};
        matrix.mapPoints(point);
        return point;
    }

    public void moveTo(float x, float y) {
        float[] p = map(x, y);
        path.moveTo(p[0], p[1]);
    }

    public void lineTo(float x, float y) {
        float[] p = map(x, y);
        path.lineTo(p[0], p[1]);
    }

    public void bezierCurveTo(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
        float[] p = {cp1x, cp1y, cp2x, cp2y, x, y};
        matrix.mapPoints(p);
        path.cubicTo(p[0], p[1], p[2], p[3], p[4], p[5]);
    }

    public void addPath(Path other) {
        if (other != null) {
            path.addPath(other, matrix);
        }
    }

    /**
     * An arc of the ellipse in rect, from startAngle over sweepAngle (degrees), joined to the
     * current point.
     */
    public void addEllipse(RectF rect, float startAngle, float sweepAngle) {
        Matrix inverse = new Matrix();
        if (matrix.invert(inverse)) {
            path.transform(inverse);
            path.arcTo(rect, startAngle, sweepAngle, false);
            path.transform(matrix);
            return;
        }
        Path arc = new Path();
        arc.arcTo(rect, startAngle, sweepAngle, false);
        path.addPath(arc, matrix);
    }

    public void addRectPath(float x, float y, float width, float height) {
        addRect(new RectF(x, y, x + width, y + height));
    }

    public void addRect(RectF rect) {
        Path rectPath = new Path();
        rectPath.addRect(rect, Path.Direction.CW);
        path.addPath(rectPath, matrix);
    }

    // endregion

    // region transform

    public void setTransform(float a, float b, float c, float d, float e, float f) {
        matrix.setValues(new float[]{a, c, e, b, d, f, 0, 0, 1});
    }

    public void transform(float a, float b, float c, float d, float e, float f) {
        Matrix m = new Matrix();
        m.setValues(new float[]{a, c, e, b, d, f, 0, 0, 1});
        matrix.preConcat(m);
    }

    public void resetTransform() {
        matrix.reset();
    }

    public void translate(float x, float y) {
        matrix.preTranslate(x, y);
    }

    public void scale(float x, float y) {
        matrix.preScale(x, y);
    }

    /**
     * The angle is in radians, as in HTML.
     */
    public void rotate(float angle) {
        matrix.preRotate((float) Math.toDegrees(angle));
    }

    // endregion
}
