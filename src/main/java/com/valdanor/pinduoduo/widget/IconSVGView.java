/*
 * Image view that shows an icon chosen by an svg code, with a normal colour and an optional
 * pressed colour held as hex strings. The drawing setup is delegated to an IconSVGHelper service,
 * looked up through Router and cached in a static field; while no service is registered, every
 * apply returns false. getIconPaint supplies a centred, filled TextPaint using the icon font from
 * assets. That paint is cached per font path on the main thread and, when the async flag is on,
 * built fresh on other threads. The accessibility description is set from the requested code
 * before each apply.
 */
package com.valdanor.pinduoduo.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_base_ui.dialog.IconAccessibility;
import com.valdanor.router.ModuleService;
import com.valdanor.router.Router;
import com.valdanor.station.R;

import java.util.Map;
import java.util.WeakHashMap;

/**
 *        @文件名 :  IconSVGView.java
 *        @说明:  支持设置图片单色/双色显示 的svg 代替图标
 **/
public class IconSVGView extends AppCompatImageView {
    /**
     * Shared by all instances and keyed by font path; only getMainThreadIconPaint reads or writes
     * it.
     */
    private static Map<String, TextPaint> paintCache = new WeakHashMap<>();
    private String svgCode;
    private float fontSize;
    private String normalColor;
    private String pressedColor;
    /**
     * When true, the default font path replaces whatever getIconFontPath returns.
     */
    private boolean useNormalSvg = false;

    public IconSVGView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IconSVGView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Formats a colour as "#" followed by alpha, red, green and blue as two-digit hex; the value 0
     * (Color.TRANSPARENT) gives null. For 0xFF0A0B0C, red "a" is padded to "0a" and the result is
     * "#ff0a0b0c".
     */
    public static String colorToHex(int color) {
        if (color == Color.TRANSPARENT) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String r = Integer.toHexString(Color.red(color));
        String g = Integer.toHexString(Color.green(color));
        String b = Integer.toHexString(Color.blue(color));
        String a;
        String colorHex = Integer.toHexString(color);
        // The whole int's hex has six digits only when the alpha byte is zero and red is at least
        // 0x10; alpha is then written as "FF", so 0x00ABCDEF gives "#FFabcdef".
        if (NullSafeOps.safeStringLength(colorHex) == 6) {
            a = "FF";
        } else {
            a = Integer.toHexString(Color.alpha(color));
        }
        // Single-digit components are padded, e.g. 5 becomes "05".
        r = NullSafeOps.safeStringLength(r) == 1 ? "0" + r : r;
        g = NullSafeOps.safeStringLength(g) == 1 ? "0" + g : g;
        b = NullSafeOps.safeStringLength(b) == 1 ? "0" + b : b;
        a = NullSafeOps.safeStringLength(a) == 1 ? "0" + a : a;
        sb.append("#");
        sb.append(a);
        sb.append(r);
        sb.append(g);
        sb.append(b);
        return sb.toString();
    }

    /**
     * Returns the cached paint for the effective font path, or builds one that is anti-aliased,
     * filled and centred and uses the asset typeface when it loads. If the font fails to load, the
     * error is logged and the paint is still cached with the default typeface.
     */
    private TextPaint getMainThreadIconPaint() {
        String fontPath = getIconFontPath();
        if (useNormalSvg) {
            fontPath = "iconfont/iconfont.ttf";
        }
        TextPaint iconPaint = (TextPaint) NullSafeOps.safeMapGet(paintCache, fontPath);

        if (iconPaint == null) {
            iconPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            try {
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
                if (typeface != null) {
                    iconPaint.setTypeface(typeface);
                }
            } catch (Exception e) {
                Logger.e("Pdd.IconSVGView", NullSafeOps.safeExceptionMessage(e));
            }
            iconPaint.setStyle(Paint.Style.FILL);
            iconPaint.setTextAlign(Paint.Align.CENTER);
            NullSafeOps.safeMapPut(paintCache, fontPath, iconPaint);
        }
        return iconPaint;
    }

    /**
     * Public and static, so it can be assigned directly; getSVGHelper only fills it while it is
     * null.
     */
    public static IconSVGHelper helper;

    /**
     * Resolves the helper lazily; while no route is registered it stays null, and the lookup is
     * retried on the next call.
     */
    private static IconSVGHelper getSVGHelper() {
        if (null == helper) {
            Logger.i("Pdd.IconSVGView", "getSVGHelper helper==null");
            if (Router.hasRoute(IconSVGHelper.TAG)) {
                Logger.i("Pdd.IconSVGView", "getSVGHelper has router");
                helper = Router.build(IconSVGHelper.TAG).getModuleService(IconSVGHelper.class);
            }
        }
        return helper;
    }

    /**
     * Without attrs, nothing is read or applied. The pressed colour comes from the pressed_color
     * string, or otherwise from the pressed state of normal_color. When no state in that list
     * matches pressed, the fallback 0 becomes null in colorToHex.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        setScaleType(ScaleType.CENTER);

        if (attrs == null) {
            return;
        }

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.IconSVGView);

        if (typedArray != null) {
            ColorStateList colorStateList = typedArray.getColorStateList(R.styleable.IconSVGView_normal_color);
            pressedColor = typedArray.getString(R.styleable.IconSVGView_pressed_color);
            if (colorStateList != null) {
                normalColor = colorToHex(colorStateList.getDefaultColor());
                if (TextUtils.isEmpty(pressedColor)) {
                    pressedColor = colorToHex(colorStateList.getColorForState(new int[] { android.R.attr.state_pressed }, 0));
                }
            }

            // Text size in pixels, 10 when the attribute is absent.
            fontSize = typedArray.getDimensionPixelSize(R.styleable.IconSVGView_android_textSize, 10);
            svgCode = typedArray.getString(R.styleable.IconSVGView_svg_code);
            useNormalSvg = typedArray.getBoolean(R.styleable.IconSVGView_use_normal_svg, false);
            typedArray.recycle();
        }
        // A failed apply is logged with every input and whether the helper is missing;
        // construction carries on.
        if (!setSvgWithColors(svgCode, fontSize, normalColor, pressedColor)) {
            Logger.e("Pdd.IconSVGView", "set SVG resource failed with svgCode = ".concat(String.valueOf(svgCode))
                    .concat(", fontSize = ").concat(String.valueOf(fontSize))
                    .concat(", normalColor = ").concat(String.valueOf(normalColor))
                    .concat(", pressedColor = ").concat(String.valueOf(pressedColor))
                    .concat(", SVGHelper is null ? :").concat(String.valueOf(helper == null)));
        }
        IconAccessibility.setIconContentDescription(svgCode, getRootView());
    }

    /**
     * Returns true without calling the helper when the code equals the stored one. Otherwise it
     * reapplies with the current size and normal colour, passing no pressed colour.
     */
    public boolean setSvgCode(String svgCode) {
        if (TextUtils.equals(svgCode, this.svgCode)) {
            return true;
        }
        return setSvgWithSize(svgCode, fontSize, normalColor);
    }

    /**
     * svgCode is stored only when the helper reports success, so after a failure getSvgCodeStr
     * still returns the last applied code.
     */
    public boolean setSvgWithSize(String svgCode, float fontSize, String colorStr) {
        // The description is set from the requested code, before the helper applies it.
        IconAccessibility.setIconContentDescription(svgCode, getRootView());
        IconSVGHelper targetHelper = getSVGHelper();
        if (targetHelper != null) {
            boolean applied = targetHelper.setSVG(this, svgCode, fontSize, colorStr, null);
            if (applied) {
                this.svgCode = svgCode;
            }
            return applied;
        }
        return false;
    }

    /**
     * Same flow as setSvgWithSize, but both colour strings are passed to the helper.
     */
    public boolean setSvgWithColors(String svgCode, float fontSize, String normalColorStr, String pressedColorStr) {
        IconAccessibility.setIconContentDescription(svgCode, getRootView());
        IconSVGHelper targetHelper = getSVGHelper();
        if (targetHelper != null) {
            boolean applied = targetHelper.setSVG(this, svgCode, fontSize, normalColorStr, pressedColorStr);
            if (applied) {
                this.svgCode = svgCode;
            }
            return applied;
        }
        return false;
    }

    /**
     * Asset path of the icon font; subclasses may override it, but useNormalSvg forces the default
     * path.
     */
    protected String getIconFontPath() {
        return "iconfont/iconfont.ttf";
    }

    /**
     * 获取icon画笔
     */
    public TextPaint getIconPaint() {
        // With the flag on, callers off the main thread get a new, uncached paint on every call,
        // so paintCache is used only from the main thread. With the flag off, the cached path is
        // used on any thread.
        if (AbTest.instance().isFlowControl("ab_personal_async_load_view_5440", true)) {
            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                return getMainThreadIconPaint();
            }
            TextPaint mIconPaint = new TextPaint(Paint.LINEAR_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
            try {
                String fontPath = getIconFontPath();
                if (useNormalSvg) {
                    fontPath = "iconfont/iconfont.ttf";
                }
                Typeface typeface = Typeface.createFromAsset(getContext().getAssets(), fontPath);
                if (typeface != null) {
                    mIconPaint.setTypeface(typeface);
                }
            } catch (Exception ignored) {

            }
            mIconPaint.setStyle(Paint.Style.FILL);
            mIconPaint.setTextAlign(Paint.Align.CENTER);
            return mIconPaint;
        } else {
            return getMainThreadIconPaint();
        }
    }

    public String getNormalColor() {
        return this.normalColor;
    }

    public String getSvgCodeStr() {
        return this.svgCode;
    }

    public void setUseNormalSVG(boolean normalSVG) {
        this.useNormalSvg = normalSVG;
    }

    /**
     * Service registered under TAG and resolved through Router; setSVG returns whether the icon
     * was applied. One overload takes colour strings, and the other takes an int code and int
     * colours.
     */
    public interface IconSVGHelper extends ModuleService {
        String TAG = "IconSVGView.IconSVGHelper";
        boolean setSVG(IconSVGView icon, String svgCode, float fontSize, String normalColorString, String pressedColorString);
        boolean setSVG(IconSVGView icon, int svgCodeRes, float fontSize, int normalColor, int pressedColor);
    }
}
