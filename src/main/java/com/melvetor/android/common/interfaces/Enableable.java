/*
 * Contract for objects that report through isEnabled whether they are on.
 */
package com.melvetor.android.common.interfaces;

public interface Enableable {
    boolean isEnabled();
}
