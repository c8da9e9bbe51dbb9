/*
 * Finds the registered ComponentRegistry that has a named component installed by scanning the list
 * in order and returning the first registry that reports it installed. The readiness check runs
 * the same scan but returns only whether a match exists.
 */
package com.valdanor.pinduoduo.arch.vita.component;

import android.text.TextUtils;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.arch.vita.ComponentRegistry;
import com.valdanor.pinduoduo.arch.vita.ComponentResolver;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ComponentResolverImpl implements ComponentResolver {

    /**
     * Copy-on-write, so each scan walks a snapshot and is not disturbed if registries are added or
     * removed while it runs.
     */
    private final List<ComponentRegistry> components = new CopyOnWriteArrayList<>();

    @Override
    public ComponentRegistry getComponentRegistry(String name) {
        // A null or empty name returns null without asking any registry.
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Iterator iterator = NullSafeOps.safeListIterator(components);
        while (iterator.hasNext()) {
            ComponentRegistry comp = (ComponentRegistry) iterator.next();
            if (comp.isInstalled(name)) {
                return comp;
            }
        }
        return null;
    }

    @Override
    public boolean isComponentReady(String name) {
        if (TextUtils.isEmpty(name)) {
            return false;
        }
        Iterator iterator = NullSafeOps.safeListIterator(components);
        while (iterator.hasNext()) {
            // Same first-match scan as getComponentRegistry, so this is true exactly when that
            // method would return non-null.
            if (((ComponentRegistry) iterator.next()).isInstalled(name)) {
                return true;
            }
        }
        return false;
    }
}
