/*
 * Chooses a TypefaceProvider. getProvider asks SensitiveApi for a core class and builds the
 * provider from it through Reflector. When no class is available or any step throws, it logs the
 * error and returns a default provider that always gives Typeface.DEFAULT. Results are wrapped in
 * TypefaceHolder for both the direct and the callback path.
 */
package com.valdanor.pinduoduo.q.typeface;

import android.graphics.Typeface;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.sensitive.SensitiveApi;
import com.valdanor.pinduoduo.reflect.Reflector;

public class TypefaceProviders {

    /**
     * Returns a new provider object on each call, so callers that reuse one should keep it.
     */
    public static TypefaceProvider getProvider() {
        try {
            final Class cls = SensitiveApi.getProviders().getCoreClass();
            if (cls != null) {
                return (TypefaceProvider) Reflector.of(cls, "TypefaceProvider#getProvider")
                        .newInstance();
            }
        } catch (Exception e) {
            Logger.e("SA.TypefaceProvider", e);
        }
        return new DefaultTypefaceProvider();
    }

    /**
     * Ignores the name. The async method calls the callback right away on the caller's thread.
     */
    static class DefaultTypefaceProvider implements TypefaceProvider {
        @Override
        public void getTypefaceAsync(String name, TypefaceCallback callback) {
            TypefaceHolder holder = new TypefaceHolder();
            holder.typeface = Typeface.DEFAULT;
            callback.onLoaded(holder);
            return;
        }

        @Override
        public TypefaceHolder getTypeface(String name) {
            TypefaceHolder holder = new TypefaceHolder();
            holder.typeface = Typeface.DEFAULT;
            return holder;
        }
    }

    public interface TypefaceCallback {

        void onLoaded(final TypefaceHolder typefaceHolder);
    }

    /**
     * Mutable holder, so a provider can fill in the typeface after creating it.
     */
    public static class TypefaceHolder {

        public Typeface typeface;
    }

}
