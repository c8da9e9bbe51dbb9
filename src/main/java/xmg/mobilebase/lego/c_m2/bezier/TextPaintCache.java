/*
 * Keeps one process-wide set of reusable text drawing objects: up to six cached TextPaint
 * instances, one shared line-height span and one BoringLayout recycled between layouts. A caller
 * builds a SpannableString, picks a paint with getPaint, measures with measureBoring and lays out
 * with makeLayout. makeLayout reads the width that measureBoring last stored in the shared
 * metrics, so measuring must come first for the same text. syncPending copies the pending fields
 * into the live ones only once ready is true.
 */
package xmg.mobilebase.lego.c_m2.bezier;

import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.BoringLayout;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.AbsoluteSizeSpan;

import com.valdanor.pinduoduo.lego.v8.animation.ViewUtils;
import com.valdanor.pinduoduo.lego.v8.component.TextComponent.FixedLineHeightSpan;
import com.valdanor.pinduoduo.lego.v8.style.BoolParser;
import com.valdanor.pinduoduo.lego.v8.style.FontStyle;

public class TextPaintCache {

    /**
     * The holder class defers creating the instance until getInstance first runs, relying on class
     * initialization for one-time construction.
     */
    private static class SingletonHolder {
        private static final TextPaintCache INSTANCE = new TextPaintCache();
    }

    public static TextPaintCache getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private FixedLineHeightSpan scaleSpan;

    // 文字画笔缓存
    private final TextPaint[] paintCache = new TextPaint[6];

    // pending 状态
    private TextPaint regularPaint;
    private TextPaint boldPaint;
    private BoringLayout boringLayout;
    private FixedLineHeightSpan pendingScaleSpan;
    private BoringLayout pendingBoringLayout;

    private final BoringLayout.Metrics metrics = new BoringLayout.Metrics();

    private volatile boolean ready;

    private TextPaintCache() {
    }

    private void syncPending() {
        if (ready) {
            scaleSpan = pendingScaleSpan;

            paintCache[0] = regularPaint;
            paintCache[1] = boldPaint;
            boringLayout = pendingBoringLayout;
        }
    }

    /**
     * The first call for a slot decides its paint. Later calls that map to the same slot get that
     * paint even if their weight differs.
     */
    private TextPaint cachedPaint(int index, FontStyle fontStyle, int fontWeight) {
        TextPaint cached = paintCache[index];
        if (cached == null) {
            cached = createPaint(fontStyle, fontWeight);
            paintCache[index] = cached;
        }
        return paintCache[index];
    }

    public SpannableString buildSpannable(String text, int fontSize, float lineHeight) {
        String textSafe = text == null ? "" : text;

        if (scaleSpan == null) {
            syncPending();
        }

        SpannableString spannableString = new SpannableString(textSafe);
        if (lineHeight > 0) {
            // One span instance is shared by every spannable built here, so its line height is
            // whatever the latest call set.
            if (scaleSpan == null) {
                scaleSpan = new FixedLineHeightSpan(lineHeight);
            } else {
                scaleSpan.setLineHeight(lineHeight);
            }

            spannableString.setSpan(scaleSpan, 0, textSafe.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
        spannableString.setSpan(new AbsoluteSizeSpan(fontSize), 0, textSafe.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public TextPaint createPaint(FontStyle fontStyle, int fontWeight) {
        TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        Typeface typeface = ViewUtils.resolveTypeface(fontStyle, fontWeight);
        // Weight 500 gets fake bold on top of whatever typeface resolveTypeface returned.
        if (fontWeight == 500) {
            textPaint.setFakeBoldText(true);
        }
        textPaint.setTypeface(typeface);
        return textPaint;
    }

    public TextPaint getPaint(FontStyle fontStyle, int fontWeight) {
        // Slots 0 to 2 serve FontStyle.NORMAL and slots 3 to 5 serve every other style. For
        // example, NORMAL at weight 500 uses slot 1, while another style with a weight for which
        // toBool2 is true uses slot 5.
        if (fontStyle == FontStyle.NORMAL) {
            if (fontWeight == 500) {
                return cachedPaint(1, fontStyle, fontWeight);
            } else if (!BoolParser.toBool2(fontWeight)) {
                return cachedPaint(0, fontStyle, fontWeight);
            } else {
                return cachedPaint(2, fontStyle, fontWeight);
            }
        } else {
            if (fontWeight == 500) {
                return cachedPaint(4, fontStyle, fontWeight);
            } else if (!BoolParser.toBool2(fontWeight)) {
                return cachedPaint(3, fontStyle, fontWeight);
            } else {
                return cachedPaint(5, fontStyle, fontWeight);
            }
        }
    }

    public BoringLayout.Metrics measureBoring(SpannableString spannableString, TextPaint textPaint) {
        // Fills the shared metrics and returns them, or returns null when the text cannot use a
        // boring layout.
        return BoringLayout.isBoring(spannableString, textPaint, metrics);
    }

    public Layout makeLayout(SpannableString spannableString, TextPaint textPaint) {
        BoringLayout boring = boringLayout;
        // The first layout is created and kept. Each later call recycles it through replaceOrMake,
        // using the width from the last measureBoring.
        if (boring == null) {
            boringLayout = BoringLayout.make(spannableString, textPaint, metrics.width, Layout.Alignment.ALIGN_NORMAL, 1, 0, metrics, false);
            return boringLayout;
        } else {
            return boring.replaceOrMake(spannableString, textPaint, metrics.width, Layout.Alignment.ALIGN_NORMAL, 1, 0, metrics, false);
        }
    }
}
