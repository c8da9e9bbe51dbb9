/*
 * Marker type passed to IAbTest's tag-based AB change registration and unregistration.
 */
package com.valdanor.core.ab.api;

public interface AbChangeCallback {
}
