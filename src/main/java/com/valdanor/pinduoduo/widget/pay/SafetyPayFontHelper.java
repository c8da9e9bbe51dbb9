/*
 * Loads a number font from the app's assets and applies it to text views. The last loaded Typeface
 * is kept in a static soft reference so later views can reuse it until the garbage collector
 * clears it. fontPath and that cache change together: setPayNumberTypeface replaces both only
 * after a new font loads. A request for the current path is served from the cache when possible
 * and otherwise reads the asset again. An empty path falls back to the default typeface.
 * loadTypeface serves callers holding only a Context.
 */
package com.valdanor.pinduoduo.widget.pay;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.widget.TextView;

import com.valdanor.core.log.Logger;

import java.lang.ref.SoftReference;

/**
 * Helper for SafetyNumber in Pay module.
 *
 */
public class SafetyPayFontHelper {
    private static final String TAG = "SafetyPayFontHelper";
    /**
     * Current safety pay number font path (updated when another font is applied successfully).
     */
    public static String fontPath = "fonts/safety_number_font.otf";
    /**
     * This is null before the first successful load, and its referent may be cleared under memory
     * pressure.
     */
    private static SoftReference<Typeface> cachedTypeface;

    public static void showSafetyNumberFont(TextView textView, boolean setSafetyNumberTypeface) {
        Logger.i(TAG, "[showSafetyNumberFont] show: " + setSafetyNumberTypeface);
        if (setSafetyNumberTypeface) {
            setPayNumberTypeface(textView, fontPath);
        } else {
            textView.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * Returns null both when nothing was loaded and when the cached font has been cleared.
     */
    public static Typeface getCachedTypeface() {
        SoftReference<Typeface> softReference = cachedTypeface;
        if (softReference != null) {
            Typeface typeface = softReference.get();
            if (typeface != null) {
                return typeface;
            }
        }
        return null;
    }

    public static Typeface loadTypeface(Context context) {
        Typeface typeface = getCachedTypeface();
        if (typeface != null) {
            return typeface;
        }
        try {
            Typeface created = Typeface.createFromAsset(context.getAssets(), fontPath);
            if (created != null) {
                cachedTypeface = new SoftReference<>(created);
                return created;
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        // Reached when asset loading threw or returned null, so callers always get a usable
        // Typeface.
        return Typeface.DEFAULT;
    }

    /**
     * Returns false and leaves the view untouched when no cached font exists, so the caller must
     * load the font itself.
     */
    public static boolean restorePayFont(TextView counter) {
        Logger.i(TAG, "[restorePayFont] called.");
        SoftReference<Typeface> softReference = cachedTypeface;
        if (softReference != null) {
            Typeface typeface = softReference.get();
            if (typeface != null) {
                counter.setTypeface(typeface);
                return true;
            }
        }
        return false;
    }

    public static void setPayNumberTypeface(TextView counter, String updatedFontPath) {
        Logger.i(TAG, "[setPayNumberTypeface] called with: " + updatedFontPath);
        // Reuse happens only for the current path with a live cache. If the cache was cleared,
        // control falls through and the asset is read again.
        if (TextUtils.equals(updatedFontPath, fontPath) && restorePayFont(counter)) {
            return;
        }
        // A null or empty path turns the font off for this view only and keeps fontPath as it was.
        if (TextUtils.isEmpty(updatedFontPath)) {
            Logger.i(TAG, "[setPayNumberTypeface] disable safety pay number font.");
            counter.setTypeface(Typeface.DEFAULT);
            return;
        }
        try {
            Typeface created = Typeface.createFromAsset(counter.getContext().getAssets(), updatedFontPath);
            if (created != null) {
                counter.setTypeface(created);
                cachedTypeface = new SoftReference<>(created);
                // The path is recorded only after a successful load. A failing path therefore
                // leaves fontPath, the cache and the view's typeface unchanged.
                fontPath = updatedFontPath;
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
    }
}
