/*
 * Declares a pair of calls that show and hide a mask overlay.
 */
package com.valdanor.station.rural.foundation;

public interface MaskControl {
    void showMask();

    void hideMask();
}
