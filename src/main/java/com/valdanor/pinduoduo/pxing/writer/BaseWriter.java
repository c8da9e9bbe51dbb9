/*
 * Empty base type for native writers.
 */
package com.valdanor.pinduoduo.pxing.writer;

public abstract class BaseWriter {
}
