package com.valdanor.core.ab.api;

/**
 * Marker type with no methods, passed to add and remove calls.
 */
public interface AbChangeListener {
}
