package com.valdanor.pinduoduo.apm.common.utils;

/**
 * Marker interface for a protobuf lite message with no accessors.
 */
public interface ProcessMetricsOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
