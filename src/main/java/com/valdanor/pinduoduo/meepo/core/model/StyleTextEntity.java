package com.valdanor.pinduoduo.meepo.core.model;

/**
 * One styled piece of a rich title's "desc"; nothing reads its fields yet.
 */
public class StyleTextEntity {
}
