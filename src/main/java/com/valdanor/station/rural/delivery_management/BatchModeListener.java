/*
 * Carries a boolean batch-mode flag from the pager adapter to the hosting page.
 */
package com.valdanor.station.rural.delivery_management;

public interface BatchModeListener {
    public void onBatchModeChanged(boolean enabled);
}
