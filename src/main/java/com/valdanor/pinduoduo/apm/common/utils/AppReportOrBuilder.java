package com.valdanor.pinduoduo.apm.common.utils;

/**
 * Marker interface for a protobuf lite message with no accessors.
 */
public interface AppReportOrBuilder extends com.google.protobuf.MessageLiteOrBuilder {
}
