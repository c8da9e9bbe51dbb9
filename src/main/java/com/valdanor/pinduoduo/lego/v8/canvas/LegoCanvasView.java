/*
 * A custom View that records canvas-style drawing calls and replays them in onDraw. Setters for
 * fill, stroke, line, font, shadow and transform change the current CanvasRenderingContext, and
 * path calls build that context's path. Nothing is drawn until a fill, stroke, clip, clear, image
 * or text call wraps the context in a CanvasOperation, appends it to the list and invalidates the
 * view. onDraw clips to the view bounds and draws the list in order, compositing an operation with
 * the next one in a layer when the next carries a transfer mode. save and restore keep copies of
 * the context on a stack.
 */
package com.valdanor.pinduoduo.lego.v8.canvas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.station.R;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class LegoCanvasView extends View {
    private CanvasRenderingContext renderingContext;
    /**
     * Recorded operations, replayed in insertion order on each draw and scanned by isPointInPath.
     */
    private final List<CanvasOperation> operations = new ArrayList<>();
    /**
     * Contexts pushed by save and popped by restore; restore on an empty stack keeps the current
     * context.
     */
    private Stack<CanvasRenderingContext> stateStack = new Stack<>();
    /**
     * One shared paint used to measure text, passed to every operation's draw, and used to carry
     * the transfer mode while compositing.
     */
    private final Paint textPaint;
    /**
     * Empty until onSizeChanged sets it to the full view rectangle; every draw clips to it.
     */
    private RectF clipBounds;

    public LegoCanvasView(Context context) {
        super(context);
        // Flag 1 is Paint.ANTI_ALIAS_FLAG; the 16dp size and theme text color are the defaults
        // before measureText applies the context's text style.
        textPaint = new Paint(1);
        textPaint.setTextSize(DisplayUtil.dpToPx(context, 16.0F));
        textPaint.setColor(getResources().getColor(R.color.app_lego_pdd_common_text));
        clipBounds = new RectF();
        reset();
    }

    /**
     * Clears the recorded operations and starts a fresh context; the save stack is left as it is.
     */
    private void reset() {
        operations.clear();
        renderingContext = new CanvasRenderingContext(getContext());
    }

    private void addOperation(CanvasOperation operation) {
        operations.add(operation);
        // Invalidating schedules onDraw so the whole list, including the new operation, is
        // replayed.
        invalidate();
    }

    /**
     * Type codes: 0 for a solid color, 1 for a CanvasFillStyle shader, 2 for a BitmapShader
     * pattern; any other value leaves the fill style unchanged. A Number is truncated by intValue,
     * so 1.9 becomes color 1.
     */
    public void setFillStyle(Object value){
        if(value instanceof Number){
            renderingContext.setFillStyleType(0);
            renderingContext.setFillColor(((Number) value).intValue());
        }else if(value instanceof CanvasFillStyle){
            renderingContext.setFillStyleType(1);
            renderingContext.setFillShader(((CanvasFillStyle) value).getShader());
        }else if(value instanceof BitmapShader){
            renderingContext.setFillStyleType(2);
            renderingContext.setFillPattern((Shader) value);
        }
    }

    /**
     * Only Number and CanvasFillStyle values are handled here; any other value keeps the previous
     * stroke style.
     */
    public void setStrokeStyle(Object value){
        if(value instanceof Number){
            renderingContext.setStrokeStyleType(0);
            renderingContext.setStrokeColor(((Number) value).intValue());
        }else if(value instanceof CanvasFillStyle){
            renderingContext.setStrokeStyleType(1);
            renderingContext.setStrokeShader(((CanvasFillStyle) value).getShader());
        }
    }

    /**
     * Path calls only edit the context's current path; nothing is recorded until fillPath,
     * strokePath or clipPath.
     */
    public void beginPath() {
        renderingContext.beginPath();
    }

    public CanvasRenderingContext getRenderingContext(){
        return renderingContext;
    }

    public void addPath(Path path){
        renderingContext.addPath(path);
    }
    public void addEllipse(RectF rectF, float startAngle, float sweepAngle) {
        renderingContext.addEllipse(rectF, startAngle, sweepAngle);
    }

    public void addBezierCurve(float cp1x, float cp1y, float cp2x, float cp2y, float x, float y) {
        renderingContext.bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y);
    }

    public void addRectPath(float x, float y, float width, float height) {
        renderingContext.addRectPath(x, y, width, height);
    }

    public void moveTo(float x, float y) {
        renderingContext.moveTo(x, y);
    }

    public void lineTo(float x, float y) {
        renderingContext.lineTo(x, y);
    }

    public void strokeRect(float x, float y, float width, float height) {
        CanvasOperation operation = new CanvasOperation(renderingContext);
        operation.setStrokeMode();
        // Converts x, y, width, height into edges; for example (10, 20, 30, 40) becomes left 10,
        // top 20, right 40, bottom 60.
        operation.setRect(new RectF(x, y, x + width, y + height));
        addOperation(operation);
    }

    public void fillRect(float x, float y, float width, float height) {
        CanvasOperation operation = new CanvasOperation(renderingContext);
        operation.setFillMode();
        operation.setRect(new RectF(x, y, x + width, y + height));

        addOperation(operation);
    }

    public void clearRect(float x, float y, float width, float height) {
        CanvasOperation operation = new CanvasOperation(renderingContext);

        operation.setClearRect(new RectF(x, y, x + width, y + height));
        // Puts the view on a software layer before the clear operation is recorded.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        addOperation(operation);
    }

    public void addRect(RectF rect) {
        renderingContext.addRect(rect);
    }

    public void closePath() {
        renderingContext.closePath();
    }

    public void setGlobalCompositeOperation(String op) {
        renderingContext.setGlobalCompositeOperation(op);
    }

    public void setLineWidth(float width) {
        // Rejects zero, negative and infinite widths, and NaN too because both comparisons fail
        // for it; a rejected value keeps the previous width.
        if(width > 0 && width < Float.POSITIVE_INFINITY)
            renderingContext.setLineWidth(width);
    }

    public void setFont(StyleState attributes) {
        renderingContext.setFont(attributes);
    }

    public void setTextBaseLine(String textBaseLine) {
        renderingContext.setTextBaseline(textBaseLine);
    }

    public void setTextAlign(String textAlign) {
        renderingContext.setTextAlign(textAlign);
    }

    public void setLineDash(float[] intervals) {
        renderingContext.setLineDash(intervals);
    }

    public void setLineDashOffset(float phase) {
        // The offset is stored negated, so a call with 5 stores -5.
        renderingContext.setLineDashOffset(-phase);
    }

    public void setLineCap(String lineCap) {
        renderingContext.setLineCap(lineCap);
    }

    public void setLineJoin(String lineCup) {
        renderingContext.setLineJoin(lineCup);
    }

    public void setMiterLimit(float limit){
        renderingContext.setMiterLimit(limit);
    }


    /**
     * With a null path, the context's current path is copied, so later path edits do not change
     * this recorded fill. A caller-supplied path is given the fill type and stored as passed.
     */
    public void fillPath(Path.FillType type, Path path) {
        CanvasOperation operation = new CanvasOperation(renderingContext);
        if(path == null){
            path = new Path(renderingContext.getPath());
        }
        path.setFillType(type);
        operation.setPath(path);
        operation.setFillMode();
        addOperation(operation);
    }

    public void strokePath(Path path) {
        CanvasOperation operation = new CanvasOperation(renderingContext);
        if(path == null){
            path = new Path(renderingContext.getPath());
        }
        operation.setPath(path);
        operation.setStrokeMode();
        addOperation(operation);
    }

    /**
     * Clipping is recorded as an operation, so it applies during replay only to operations after
     * it in the list.
     */
    public void clipPath(Path.FillType type, Path path) {
        CanvasOperation operation = new CanvasOperation(renderingContext);
        if(path == null){
            path = new Path(renderingContext.getPath());
        }
        path.setFillType(type);
        operation.setPath(path);
        operation.setClipMode();
        addOperation(operation);
    }

    /**
     * Pushes a copy of the context, so setters called after save change only the live context
     * until restore swaps the copy back in.
     */
    public void save() {
        CanvasRenderingContext clone = renderingContext.copy(getContext());
        stateStack.push(clone);
    }

    public void restore() {
        if (!stateStack.isEmpty()) {
            renderingContext = stateStack.pop();
        }
    }

    /**
     * Tests the recorded operations rather than the current path, and returns true as soon as any
     * one contains the point; an empty list gives false.
     */
    public boolean isPointInPath(float x, float y) {
        Iterator<CanvasOperation> iterator = SafeCalls.iterator(operations);

        while(iterator.hasNext()){
            CanvasOperation operation = iterator.next();
            if(operation.contains(x, y)){
                return true;
            }
        }

        return false;
    }

    public void setShadowColor(int color) {
        renderingContext.setShadowColor(color);
    }

    public void setGlobalAlpha(float alpha) {
        renderingContext.setGlobalAlpha(alpha);
    }

    public void setShadowBlur(float blur){
        renderingContext.setShadowBlur(blur);
    }

    public void setShadowOffsetX(float shadowOffsetX){
        renderingContext.setShadowOffsetX(shadowOffsetX);
    }

    public void drawImage(Bitmap image, float x, float y) {
        // Zero width and height are passed on for the unspecified destination size; how zeros are
        // read is left to CanvasOperation.setImage.
        drawImageScaled(image, x, y, 0, 0);
    }

    public void drawImageScaled(Bitmap image, float x, float y, float width, float height) {
        // The source rectangle is passed as all zeros here; CanvasOperation decides what that
        // means.
        drawImageRegion(image, 0, 0, 0, 0, x, y, width, height);
    }

    public void drawImageRegion(Bitmap image, float sX, float sY, float sWidth, float sHeight, float dX, float dY, float dWidth, float dHeight) {
        CanvasOperation operation = new CanvasOperation(renderingContext);
        operation.setFillMode();
        operation.setImage(image, sX, sY, sWidth, sHeight, dX, dY, dWidth, dHeight);
        addOperation(operation);
    }

    public void strokeText(String text,float x, float y, float maxWidth) {
        CanvasOperation operation = new CanvasOperation(renderingContext);
        operation.setText(text, x, y, Paint.Style.STROKE);
        // The current stroke style is applied to the text operation; fillText has no matching
        // step.
        renderingContext.applyStrokeStyle(operation);
        addOperation(operation);
    }

    public void fillText(String text,float x, float y, float maxWidth) {
        CanvasOperation operation = new CanvasOperation(renderingContext);
        operation.setText(text, x, y, Paint.Style.FILL);
        addOperation(operation);
    }

    public void setTransform(float a, float b, float c, float d, float e, float f){
        renderingContext.setTransform(a, b, c, d, e, f);
    }

    public void transform(float a, float b, float c, float d, float e, float f){
        renderingContext.transform(a, b, c, d, e, f);
    }

    public void resetTransform(){
        renderingContext.resetTransform();
    }

    public void translate(float x, float y){
        renderingContext.translate(x, y);
    }

    public void scale(float x, float y){
        renderingContext.scale(x, y);
    }

    public void rotate(float angle){
        renderingContext.rotate(angle);
    }

    /**
     * Measures with the shared textPaint after the context's text style has been applied to it,
     * then reports the values relative to the chosen baseline.
     */
    public JSONObject measureText(String text) {
        JSONObject result = new JSONObject();
        CanvasOperation helper = new CanvasOperation(renderingContext);
        helper.applyTextStyle(textPaint);
        float width = SafeCalls.measureTextSafely(textPaint, text);

        Rect rect = new Rect();
        textPaint.getTextBounds(text, 0, SafeCalls.length(text), rect);
        try {
            result.put("width", width);
            Paint.Align align = textPaint.getTextAlign();
            // Horizontal extents by alignment: LEFT gives left 0, right width; CENTER gives half
            // the width to each side; RIGHT gives left width, right 0. A 100px CENTER text gives
            // 50 and 50.
            float left = width;
            float right;

            if(align == Paint.Align.CENTER){
                left = width / 2;
                right = left;
            }else if(align == Paint.Align.RIGHT){
                right = 0;
            }else{
                left = 0;
                right = width;
            }

            result.put("actualBoundingBoxLeft", left);
            result.put("actualBoundingBoxRight", right);

            // Font metrics are relative to the alphabetic baseline, so alphabetic and any
            // unmatched string keep offset 0. With top -20 and bottom 5, "top" gives offset -20,
            // so ascent becomes 0 and descent 25.
            float baseline = 0;
            Paint.FontMetrics metrics = textPaint.getFontMetrics();
            String textBaseline = renderingContext.getTextBaseline();
            if(textBaseline == null){
                textBaseline = "alphabetic";
            }
            switch (textBaseline) {
                case "top":
                    baseline = metrics.top;
                    break;
                case "ideographic":
                    baseline = metrics.descent;
                    break;
                case "hanging":
                    baseline = metrics.ascent;
                    break;
                case "bottom":
                    baseline = metrics.bottom;
                    break;
                case "middle":
                    baseline = (metrics.ascent + metrics.descent) / 2;
                    break;
            }

            // Each vertical value subtracts the offset, so it is measured from the chosen
            // baseline.
            double fontBoundingBoxAscent = metrics.top - baseline;
            result.put("fontBoundingBoxAscent",fontBoundingBoxAscent);
            double fontBoundingBoxDescent = metrics.bottom - baseline;
            result.put("fontBoundingBoxDescent", fontBoundingBoxDescent);
            result.put("actualBoundingBoxAscent", rect.top - baseline);
            result.put("actualBoundingBoxDescent", rect.bottom - baseline);
            result.put("emHeightAscent", fontBoundingBoxAscent);
            result.put("emHeightDescent", fontBoundingBoxDescent);

            result.put("hangingBaseline", metrics.ascent - baseline);
            result.put("alphabeticBaseline", 0 - baseline);
            result.put("ideographicBaseline", metrics.descent - baseline);
        } catch (JSONException e) {
            // JSONObject.put throws for NaN or infinite numbers; the result then keeps only the
            // fields put before the failure.
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Clip bounds follow the view size, so drawing is cut to the view.
        clipBounds = new RectF(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawOperations(canvas);
    }

    private void drawOperations(Canvas canvas) {
        // Clipping happens before replay, so no recorded operation can draw outside the view.
        canvas.clipRect(clipBounds);
        PLog.i("LegoV8.can", "draw: " + SafeCalls.size(operations) + ", " + this);
        for (int i = 0; i < SafeCalls.size(operations); i++) {
            CanvasOperation operation = SafeCalls.get(operations, i);
            CanvasOperation nextOperation = i < SafeCalls.size(operations) - 1 ? SafeCalls.get(operations, i + 1) : null;
            // A transfer mode on the next operation means both must be blended together in one
            // layer.
            PorterDuffXfermode xfermode = nextOperation == null ? null : nextOperation.getXfermode();
            // 是否需要二次绘制
            if (xfermode != null) {
                // The layer isolates the pair: the current operation is drawn as destination, then
                // the next one as source through the xfermode.
                int state = canvas.saveLayer(clipBounds, textPaint, Canvas.ALL_SAVE_FLAG);
                Bitmap dst = operation.drawToBitmap(canvas, textPaint);
                Bitmap src = nextOperation.drawToBitmap(canvas, textPaint);
                if (dst != null) {
                    canvas.drawBitmap(dst, 0, 0, textPaint);
                }

                textPaint.setXfermode(xfermode);
                if (src != null) {
                    canvas.drawBitmap(src, 0, 0, textPaint);
                }

                // Clears the xfermode so the shared paint does not carry it into later operations;
                // restoring the count merges the layer back.
                textPaint.setXfermode(null);
                canvas.restoreToCount(state);
                // For example, with operations 0 and 1 paired, the loop goes on at 2, so operation
                // 1 is not drawn a second time.
                i ++; // 跳过下一个
            } else {
                operation.draw(canvas, textPaint);
            }
        }
    }

}
