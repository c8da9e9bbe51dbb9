/*
 * Letter keyboard view that loads uppercase and lowercase layouts from XML, starts in lowercase,
 * and swaps them with toggleCase. onDraw replaces the default key painting without calling the
 * superclass. Each key gets a background that follows its pressed state. Code -4 keys get a red
 * background with white normal text. Other keys get a white background with bold dark text, or a
 * centered icon.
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

public class StationAbcKeyboardView extends KeyboardView {

    /**
     * Records 1 while the uppercase layout is set and 2 for lowercase.
     */
    private int mode;
    private Keyboard upperKeyboard;
    private Keyboard lowerKeyboard;

    /**
     * Rect and paint are reused across every key and draw pass; the paint is reconfigured per key.
     */
    private final Rect keyBounds = new Rect();
    private final Paint labelPaint = new Paint();
    private Drawable whiteKeyBg;
    private Drawable redKeyBg;

    public StationAbcKeyboardView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StationAbcKeyboardView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initKeyboards(context, attrs);
    }

    private void initKeyboards(Context context, AttributeSet attrs) {
        // With no context the keyboards stay unset, and onDraw then returns early.
        if (context == null) {
            return;
        }

        upperKeyboard = new Keyboard(context, R.xml.station_abc_uppercase_keyboard);
        lowerKeyboard = new Keyboard(context, R.xml.station_abc_lowercase_keyboard);
        this.setKeyboard(lowerKeyboard);

        // 2 matches the lowercase layout set just above.
        setMode(2);
        setEnabled(true);
        // Key preview popups are turned off.
        setPreviewEnabled(false);

        labelPaint.setAntiAlias(true);
        labelPaint.setTextAlign(Paint.Align.CENTER);

        whiteKeyBg = context.getResources().getDrawable(R.drawable.station_keyboard_white_bg);
        redKeyBg = context.getResources().getDrawable(R.drawable.station_keyboard_red_bg);
    }

    private void setMode(int mode) {
        this.mode = mode;
    }

    /** 
     * Swap between upper case and lower case views
     * 
     */
    public void toggleCase() {
        // Compared by reference; if some other keyboard is set, nothing changes.
        if (this.getKeyboard() == upperKeyboard) {
            this.setKeyboard(lowerKeyboard);
            this.setMode(2);
        } else if (this.getKeyboard() == lowerKeyboard) {
            this.setKeyboard(upperKeyboard);
            this.setMode(1);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (this.getKeyboard() == null) {
            return;
        }

        Keyboard keyboard = this.getKeyboard();
        List<Keyboard.Key> keys = keyboard.getKeys();

        Drawable drawable = null;
        // Both backgrounds are needed; without either, no key is drawn.
        if (keys == null || keys.isEmpty() || whiteKeyBg == null || redKeyBg == null) {
            return;
        }

        Iterator iterator = NullSafeOps.safeListIterator(keys);
        while (iterator.hasNext()) {
            Keyboard.Key key = (Keyboard.Key) iterator.next();

            // 按键的矩形位置
            keyBounds.set(key.x, key.y, key.x + key.width, key.y + key.height);

            // The key's first code chooses its style.
            int code = NullSafeOps.safeIntArrayGet(key.codes, 0);

            // -4 is the code both containers treat as the search key.
            if (code == -4) {
                drawable = redKeyBg;

                drawable.setBounds(keyBounds);

                // The key's current state gives the stateful background its pressed or normal
                // look.
                int[] state = key.getCurrentDrawableState();
                drawable.setState(state);
                drawable.draw(canvas);

                String label;

                if (key.label != null) {

                    Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL);

                    labelPaint.setTypeface(typeface);
                    labelPaint.setTextSize(ScreenUtil.dip2px(18.0F));
                    labelPaint.setColor(getContext().getResources().getColor(R.color.white));

                    Paint.FontMetricsInt fontMetrics = labelPaint.getFontMetricsInt();
                    // Centers the text vertically. Example: bounds 0 to 100 with font top -40 and
                    // bottom 10 give (100 + 0 - 10 + 40) / 2 = 65.
                    int baseline = (keyBounds.bottom + keyBounds.top - fontMetrics.bottom - fontMetrics.top) / 2;

                    label = key.label.toString();

                    canvas.drawText(label, keyBounds.centerX(), baseline, labelPaint);
                }
            } else {

                drawable = whiteKeyBg;

                drawable.setBounds(keyBounds);

                int[] state = key.getCurrentDrawableState();
                drawable.setState(state);
                drawable.draw(canvas);

                String label;

                if (key.label != null) {

                    Typeface typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

                    labelPaint.setTypeface(typeface);

                    // Code -2, the containers' keyboard-switch key, gets 18dp text; other labels
                    // get 22dp.
                    labelPaint.setTextSize(ScreenUtil.dip2px(NullSafeOps.safeIntArrayGet(key.codes, 0) == -2 ? 18.0F : 22.0F));

                    labelPaint.setColor(getContext().getResources().getColor(R.color.black_333333));

                    Paint.FontMetricsInt fontMetrics = labelPaint.getFontMetricsInt();
                    int baseline = (keyBounds.bottom + keyBounds.top - fontMetrics.bottom - fontMetrics.top) / 2;

                    label = key.label.toString();

                    canvas.drawText(label, keyBounds.centerX(), baseline, labelPaint);
                } else if (key.icon != null) {
                    int width = key.icon.getIntrinsicWidth();
                    int height = key.icon.getIntrinsicHeight();
                    int x = keyBounds.centerX() - width / 2;
                    int y = keyBounds.centerY() - height / 2;
                    key.icon.setBounds(x, y, x + width, y + height);
                    key.icon.draw(canvas);
                }
            }
        }
    }
}
