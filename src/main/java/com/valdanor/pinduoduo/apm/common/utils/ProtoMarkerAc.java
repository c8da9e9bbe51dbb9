package com.valdanor.pinduoduo.apm.common.utils;

import com.google.protobuf.MessageLiteOrBuilder;

/**
 * Marker interface with no members; it only ties implementers to the protobuf type MessageLiteOrBuilder.
 */
public interface ProtoMarkerAc
        extends MessageLiteOrBuilder {
}
