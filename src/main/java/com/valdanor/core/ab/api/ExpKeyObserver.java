/*
 * ExpKeyChangeListener subtype that adds no methods of its own.
 */
package com.valdanor.core.ab.api;

public interface ExpKeyObserver extends ExpKeyChangeListener {
}
