/*
 * Read interface for Item messages; adds nothing beyond MessageLiteOrBuilder.
 */
package com.valdanor.pinduoduo.basiccomponent.proto;

import com.google.protobuf.MessageLiteOrBuilder;

public interface ItemOrBuilder extends MessageLiteOrBuilder {
}
