/*
 * Marker interface: ContainerLifecycleManager ignores start and stop callbacks from activities
 * implementing it.
 */
package com.melvetor.android.common.interfaces;

public interface LifecycleExempt {
}
