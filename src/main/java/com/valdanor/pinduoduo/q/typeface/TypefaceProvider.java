/*
 * Looks up a Typeface by name, either through a callback or directly.
 */
package com.valdanor.pinduoduo.q.typeface;

public interface TypefaceProvider {

    void getTypefaceAsync(final String name, final TypefaceProviders.TypefaceCallback callback);

    TypefaceProviders.TypefaceHolder getTypeface(final String name);
}
