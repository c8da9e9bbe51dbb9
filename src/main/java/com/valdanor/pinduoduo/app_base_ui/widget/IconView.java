/*
 * TextView that draws its text with an icon font, loaded once from the app assets and shared by
 * all instances, and keeps an accessibility content description in step with the text. Each
 * constructor calls initTypeface after the superclass is set up, which applies the cached font and
 * describes the current text. Calls to setText(text, type) reach the override at the end, which
 * passes the text, escaped into Unicode form, to IconAccessibility and then delegates to
 * setTextAndLog.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.dialog.IconAccessibility;

/**
 * TextView that renders its text with the bundled icon font.
 */
public class IconView extends TextView {

    /**
     * font file
     */
    private static final String FONT_PATH = "iconfont/iconfont.ttf";
    /**
     * Shared by all instances and created on first construction; if creation throws it stays null,
     * and the next instance tries again.
     */
    private static Typeface iconTypeface;
    /**
     * Set to true only after the shared font has been applied to this view.
     */
    private boolean fontLoaded = false;

    public IconView(Context context) {
        super(context);
        initTypeface(context);
    }

    public IconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTypeface(context);
    }

    public IconView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTypeface(context);
    }

    /**
     * Errors from loading the asset are logged, not thrown, so the view still builds with the
     * default font; the content description is set either way, from whatever text the constructor
     * left in place.
     */
    private void initTypeface(Context context) {
        try {
            if (iconTypeface == null) {
                iconTypeface = Typeface.createFromAsset(context.getAssets(), FONT_PATH);
            }
            if (iconTypeface != null) {
                setTypeface(iconTypeface);
                fontLoaded = true;
            } else {
                Logger.i("IconView", "create empty");
            }
        } catch (Exception e) {
            Logger.i("IconView", "init error=" + NullSafeOps.safeExceptionMessage(e));
        }
        IconAccessibility.setIconContentDescription(toUnicodeEscape(this.getText().toString()), this);
    }

    public String toUnicodeEscape(String text) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < NullSafeOps.safeStringLength(text); i++) {
            sb.append("\\u" + Integer.toHexString(text.charAt(i)));
        }
        return sb.toString();
    }

    /**
     * Stores the text through TextView and then updates the description; null text leaves the
     * previous description in place.
     */
    public void setTextAndLog(CharSequence text, TextView.BufferType type) {
        super.setText(text, type);
        if (text != null) {
            IconAccessibility.setIconContentDescription(toUnicodeEscape(text.toString()), this);
        }
    }

    public Context getViewContext() {
        return super.getContext();
    }

    public int getViewCurrentTextColor() {
        return super.getCurrentTextColor();
    }

    public boolean getViewIncludeFontPadding() {
        // Before API 16 this flag has no getter, so true, the platform default, is reported.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ? getIncludeFontPadding() : true;
    }

    public CharSequence getViewText() {
        return super.getText();
    }

    public float getViewTextSize() {
        return super.getTextSize();
    }

    /**
     * The description is set here and again in setTextAndLog, both on this view.
     */
    @Override
    public void setText(CharSequence text, BufferType type) {
        if (text != null) {
            IconAccessibility.setIconContentDescription(toUnicodeEscape(text.toString()), this);
        }
        setTextAndLog(text, type);
    }

}
