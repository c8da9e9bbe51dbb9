/*
 * Shared read interface for PageSettings and its builder, adding no methods.
 */
package com.valdanor.pinduoduo.basiccomponent.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface PageSettingsOrBuilder extends MessageLiteOrBuilder {
}
