/*
 * Draws a number keyboard with its own backgrounds and labels in place of KeyboardView's default
 * key painting. init loads the layout from station_number_keyboard XML, turns off key previews and
 * loads a white and a red key background. onDraw paints each key in the red style if its first
 * code is -4; every other key gets the white style, with a label or a centered icon. setDoneString
 * rebuilds the keyboard from the same XML with a new label on that -4 key.
 */
package com.valdanor.station.uikit.keyboard;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.station.R;

import java.util.Iterator;
import java.util.List;

public class StationNumberKeyboardView extends KeyboardView {

    /**
     * Reused for every key on every draw, so onDraw allocates no rectangles or paints per key.
     */
    private final Rect keyBounds = new Rect();
    private final Paint labelPaint = new Paint();
    private Drawable whiteBackground;
    private Drawable redBackground;
    Context context;

    public StationNumberKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StationNumberKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        if (context == null)
            return;
        // Kept so setDoneString can rebuild the keyboard from XML later.
        this.context = context;
        Keyboard mKeyboard = new Keyboard(context, R.xml.station_number_keyboard);
        setKeyboard(mKeyboard);
        setEnabled(true);
        // Without this the framework would pop a magnified preview over each pressed key.
        setPreviewEnabled(false);
        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        whiteBackground = context.getResources().getDrawable(R.drawable.station_keyboard_white_bg); //获取按键图片
        redBackground = context.getResources().getDrawable(R.drawable.station_keyboard_red_bg);
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (getKeyboard() == null)
            return;
        List<Keyboard.Key> keys = getKeyboard().getKeys();
        if (keys == null || keys.isEmpty())
            return;
        // Nothing is painted unless both backgrounds loaded, so partial keyboards are never shown.
        if (whiteBackground == null || redBackground == null)
            return;
        Keyboard.Key key;
        for (Iterator<Keyboard.Key> iterator = NullSafeOps.safeListIterator(keys); iterator.hasNext(); ) {
            key = iterator.next();
            keyBounds.set(key.x, key.y, key.x + key.width, key.y + key.height);
            // The first code decides the style: -4 gets the red background with an 18dp white
            // label.
            if (NullSafeOps.safeIntArrayGet(key.codes, 0) == -4) {
                redBackground.setBounds(keyBounds);
                // Passing the key's pressed state lets a state-list drawable show pressed
                // feedback.
                int[] drawableState = key.getCurrentDrawableState();
                redBackground.setState(drawableState);
                redBackground.draw(canvas);
                if (key.label != null) {
                    Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);
                    labelPaint.setTypeface(tf);
                    labelPaint.setTextSize(ScreenUtil.dip2px(18));
                    labelPaint.setColor(getContext().getResources().getColor(R.color.white));
                    Paint.FontMetricsInt fontMetrics = labelPaint.getFontMetricsInt();
                    // Baseline centers the glyph box vertically: with top 0, bottom 100, font top
                    // -20, bottom 6, it is (100 - 6 + 20) / 2 = 57, so the text spans 37 to 63
                    // around center 50.
                    int baseline = (keyBounds.bottom + keyBounds.top - fontMetrics.bottom - fontMetrics.top) / 2;
                    canvas.drawText(key.label.toString(), keyBounds.centerX(), baseline, labelPaint);
                }
            } else {
                whiteBackground.setBounds(keyBounds);
                int[] drawableState = key.getCurrentDrawableState();
                whiteBackground.setState(drawableState);
                whiteBackground.draw(canvas);
                if (key.label != null) {
                    Typeface tf = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
                    labelPaint.setTypeface(tf);
                    // Labels on keys whose first code is -2 use 22dp; all other white keys use
                    // 26dp.
                    labelPaint.setTextSize(ScreenUtil.dip2px(NullSafeOps.safeIntArrayGet(key.codes, 0) == -2 ? 22 : 26));
                    labelPaint.setColor(getContext().getResources().getColor(R.color.black_333333));
                    Paint.FontMetricsInt fontMetrics = labelPaint.getFontMetricsInt();
                    int baseline = (keyBounds.bottom + keyBounds.top - fontMetrics.bottom - fontMetrics.top) / 2;
                    canvas.drawText(key.label.toString(), keyBounds.centerX(), baseline, labelPaint);
                } else if (key.icon != null) {
                    int w = key.icon.getIntrinsicWidth();
                    int h = key.icon.getIntrinsicHeight();
                    // Icons keep their intrinsic size and are centered: a 48px icon on a key from
                    // x 0 to 120 starts at 60 - 24 = 36.
                    int bx = keyBounds.centerX() - (w / 2);
                    int by = keyBounds.centerY() - (h / 2);
                    key.icon.setBounds(bx, by, bx + w, by + h);
                    key.icon.draw(canvas);
                }
            }
        }
    }

    public void setDoneString(String done) {
        // A fresh keyboard is built instead of editing the current one, so all other keys return
        // to their XML labels.
        Keyboard newK = new Keyboard(context, R.xml.station_number_keyboard);
        Keyboard.Key key;
        for (Iterator<Keyboard.Key> iterator = NullSafeOps.safeListIterator(newK.getKeys()); iterator.hasNext(); ) {
            key = iterator.next();
            if (NullSafeOps.safeIntArrayGet(key.codes, 0) == -4) {
                key.label = done;
            }
        }
        setKeyboard(newK);
    }

}
