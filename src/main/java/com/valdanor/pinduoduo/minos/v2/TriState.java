/*
 * Three-valued flag: True, False, or Unknown.
 */
package com.valdanor.pinduoduo.minos.v2;

public enum TriState {
    True,
    False,
    Unknown
}
