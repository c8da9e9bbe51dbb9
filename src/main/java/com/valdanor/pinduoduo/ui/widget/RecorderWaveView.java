/*
 * Draws a scrolling wave strip while the status is RECORDING. The supplied bitmap is drawn three
 * times side by side at the height set by startYRatio. It moves right by step pixels each frame
 * and wraps back after one bitmap width. Every recording frame posts another invalidate, so the
 * animation keeps running until the status leaves RECORDING or the bitmap is null; onDraw then
 * returns without scheduling another frame.
 */
package com.valdanor.pinduoduo.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.valdanor.pinduoduo.app_base_ui.R;

public class RecorderWaveView extends View {

    private Bitmap waveBitmap;
    private RecordState status = RecordState.IDLE;
    /**
     * 开始绘图点Y的位置占控件高度的比例
     */
    private float startYRatio = 0.7f;
    /**
     * 每次偏移的步长
     */
    private float step = 2.0f;
    /**
     * Horizontal shift of the middle copy; when drawn it lies between 0 and the bitmap width.
     */
    private float offsetX = 0.0f;

    public RecorderWaveView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecorderWaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!RecordState.RECORDING.equals(status)) {
            return;
        }
        if (waveBitmap == null) {
            return;
        }

        // 三张bitmap并排平移, 实现一直滚动
        canvas.drawBitmap(waveBitmap, offsetX - waveBitmap.getWidth(), getHeight() * startYRatio, null);
        canvas.drawBitmap(waveBitmap, offsetX, getHeight() * startYRatio, null);
        canvas.drawBitmap(waveBitmap, offsetX + waveBitmap.getWidth(), getHeight() * startYRatio, null);

        // Example: with a width of 100 and a step of 2, offsetX runs 0, 2 … 100, then 102 resets
        // to 0; the copies on either side fill the gap the shift leaves.
        offsetX += step;
        if (offsetX > waveBitmap.getWidth()) {
            offsetX = 0;
        }
        postInvalidate();
        return;
    }

    private void loadAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RecorderWaveView);
        // If attrs are given but start_y is absent, the ratio becomes 0.6 rather than the field's
        // 0.7; step falls back to 2 px.
        startYRatio = typedArray.getFraction(R.styleable.RecorderWaveView_start_y, 1, 1, 0.6f);
        step = typedArray.getDimensionPixelSize(R.styleable.RecorderWaveView_step, 2);
        typedArray.recycle();
    }

    public void setBitmap(Bitmap bitmap) {
        this.waveBitmap = bitmap;
        requestLayout();
    }

    public RecordState getStatus() {
        return status;
    }

    public void setStatus(RecordState status) {
        this.status = status;
        // Invalidating starts the draw loop when the new status is RECORDING.
        invalidate();
    }

    /**
     * 波形显示状态: 空闲 录音 结束
     */
    public enum RecordState {
        IDLE(0),
        RECORDING(1),
        FINISHED(2);
        public final int code;

        RecordState(int code) {
            this.code = code;
        }

    }
}
