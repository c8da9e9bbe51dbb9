package com.valdanor.pinduoduo.upgrade;

/**
 * A marker type with no methods.
 */
public interface PatchObserver {
}
