package com.valdanor.pinduoduo.pxing.writer;

/**
 * Common base for the writers; it declares no members yet.
 */
abstract class BaseWriter {
}
