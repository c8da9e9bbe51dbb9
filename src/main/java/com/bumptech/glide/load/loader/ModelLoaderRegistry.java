/*
 * For a pair of model class and data class, finds a matching j in factories, builds an i from it
 * and caches that i in loaders. getModelLoader checks the loaders cache first. Otherwise it takes
 * a j registered for the exact model class or for a registered supertype, calls its a method with
 * the application context and this registry, and caches the result. When nothing matches, it
 * caches the NULL_LOADER sentinel. addFactory and removeFactory clear the whole cache, since any
 * cached entry, sentinels included, may no longer match. Public methods are synchronized on the
 * registry, and the private helpers are only called from them.
 */
package com.bumptech.glide.load.loader;

import android.content.Context;

import com.bumptech.glide.load.a.c;
import com.bumptech.glide.load.loader.i;
import com.bumptech.glide.load.loader.j;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ModelLoaderRegistry {
    /**
     * Sentinel cached for pairs with no matching j. getModelLoader turns it back into null, so its
     * b is not meant to run and throws if it does.
     */
    private static final i NULL_LOADER = new i() {
        @Override
        public c b(Object model, int width, int height) {
            throw new NoSuchMethodError("This should never be called!");
        }

        @Override
        public String toString() {
            return "NULL_MODEL_LOADER";
        }
    };
    private final Context appContext;
    /**
     * Keyed by model class, then by data class; only addFactory and removeFactory change it.
     */
    private final Map<Class, Map<Class, j>> factories = new HashMap();
    /**
     * Uses the same keying and is filled lazily by getModelLoader, then emptied by every
     * addFactory and removeFactory call.
     */
    private final Map<Class, Map<Class, i>> loaders = new HashMap();

    public ModelLoaderRegistry(Context context) {
        this.appContext = context.getApplicationContext();
    }

    private <T, Y> void registerNull(Class<T> modelClass, Class<Y> dataClass) {
        this.registerLoader(modelClass, dataClass, NULL_LOADER);
    }

    private <T, Y> void registerLoader(Class<T> modelClass, Class<Y> dataClass, i<T, Y> loader) {
        Map<Class, i> noCacheForModel = this.loaders.get(modelClass);
        if (noCacheForModel == null) {
            noCacheForModel = new HashMap();
            this.loaders.put(modelClass, noCacheForModel);
        }

        noCacheForModel.put(dataClass, loader);
    }

    private <T, Y> i<T, Y> getLoader(Class<T> modelClass, Class<Y> dataClass) {
        Map<Class, i> loadersForModelClass = this.loaders.get(modelClass);
        i loader = null;
        if (loadersForModelClass != null) {
            loader = loadersForModelClass.get(dataClass);
        }

        return loader;
    }

    /**
     * Looks up the exact model class first and falls back to a scan only when that lookup finds
     * nothing for dataClass.
     */
    private <T, Y> j<T, Y> getFactory(Class<T> modelClass, Class<Y> dataClass) {
        Map<Class, j> factoriesForModel = this.factories.get(modelClass);
        j result = null;
        if (factoriesForModel != null) {
            result = factoriesForModel.get(dataClass);
        }

        if (result == null) {
            // Fall back to a factory registered for a supertype of the model class
            Iterator modelClassIterator = this.factories.keySet().iterator();

            // HashMap key order is unspecified, so when several registered supertypes have an
            // entry for dataClass, which one wins is not fixed.
            while (modelClassIterator.hasNext()) {
                Class registeredModelClass = (Class)modelClassIterator.next();
                if (registeredModelClass.isAssignableFrom(modelClass)) {
                    Map<Class, j> currentFactories = this.factories.get(registeredModelClass);
                    if (currentFactories != null) {
                        result = currentFactories.get(dataClass);
                        if (result != null) {
                            break;
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Clears the cache even when nothing is registered for the pair, then returns the removed j,
     * or null.
     */
    public synchronized <T, Y> j<T, Y> removeFactory(Class<T> modelClass, Class<Y> dataClass) {
        this.loaders.clear();
        Map<Class, j> factoriesForClass = this.factories.get(modelClass);
        return factoriesForClass != null ? factoriesForClass.remove(dataClass) : null;
    }

    public synchronized <T, Y> j<T, Y> addFactory(Class<T> modelClass, Class<Y> dataClass, j<T, Y> factory) {
        this.loaders.clear();
        Map<Class, j> modelClassFactories = this.factories.get(modelClass);
        if (modelClassFactories == null) {
            modelClassFactories = new HashMap();
            this.factories.put(modelClass, modelClassFactories);
        }

        // put has already replaced the old value in this model's map, so the scan below can only
        // find it under another model class.
        j<T, Y> removed = modelClassFactories.put(dataClass, factory);
        if (removed != null) {
            // The replaced factory only counts as removed if no other model class still uses it
            Iterator factoriesIterator = this.factories.values().iterator();

            while (factoriesIterator.hasNext()) {
                Map<Class, j> factories = (Map)factoriesIterator.next();
                // A hit means the replaced j is still shared by another model class, so null is
                // returned instead of it.
                if (factories.containsValue(removed)) {
                    removed = null;
                    break;
                }
            }
        }

        return removed;
    }

    /**
     * A cached sentinel answers null without any search. Otherwise an i is built once per pair and
     * reused until the next factory change. Example: after addFactory(String, X, f), the first
     * call for (String, X) runs f's a method, and later calls return the same cached object.
     */
    public synchronized <T, Y> i<T, Y> getModelLoader(Class<T> modelClass, Class<Y> dataClass) {
        Object result = this.getLoader(modelClass, dataClass);
        if (result != null) {
            if (NULL_LOADER.equals(result)) {
                result = null;
            }

            return (i)result;
        } else {
            j<T, Y> factory = this.getFactory(modelClass, dataClass);
            if (factory != null) {
                result = factory.a(this.appContext, this);
                this.registerLoader(modelClass, dataClass, (i)result);
            } else {
                // Caching the sentinel stops repeated lookups for an unsupported pair from
                // rescanning every registered model class.
                this.registerNull(modelClass, dataClass);
            }

            return (i)result;
        }
    }
}
