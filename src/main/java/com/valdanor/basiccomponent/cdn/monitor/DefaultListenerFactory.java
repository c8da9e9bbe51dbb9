/*
 * Creates one LoadEventListener per load, stamping each with the business type and scene fixed at
 * construction and with a load id.
 */
package com.valdanor.basiccomponent.cdn.monitor;

import android.text.TextUtils;

import java.util.concurrent.atomic.AtomicLong;

public class DefaultListenerFactory implements LoadEventListener.ListenerFactory {
    /**
     * An AtomicLong, so concurrent create calls never receive the same new id.
     */
    final AtomicLong nextLoadId = new AtomicLong(0);

    private final String businessType;

    private final String scene;

    public DefaultListenerFactory(String businessType, String scene) {
        this.businessType = businessType;
        this.scene = scene;
        // Runs after both fields are assigned; a null or empty business type still fails
        // construction.
        if (TextUtils.isEmpty(businessType)) {
            throw new IllegalArgumentException("businessType represent image or iris or config and so on, can't be empty");
        }
    }

    @Override
    public LoadEventListener create(long parentId) {
        // A parentId of -1 asks for a new id from the counter (0, then 1, …); any other value is
        // reused, so a child load shares its parent's id.
        long id = parentId == -1 ? nextLoadId.getAndIncrement() : parentId;
        return new LoadEventListener(id, businessType, this.scene);
    }
}
