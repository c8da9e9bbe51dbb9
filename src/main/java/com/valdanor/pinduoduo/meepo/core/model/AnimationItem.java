package com.valdanor.pinduoduo.meepo.core.model;

/**
 * The title bar's "animation"; nothing reads its fields yet.
 */
public class AnimationItem {
}
