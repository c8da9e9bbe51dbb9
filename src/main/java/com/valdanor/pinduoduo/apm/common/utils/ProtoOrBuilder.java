/*
 * Marker interface over protobuf lite's MessageLiteOrBuilder that adds no members.
 */
package com.valdanor.pinduoduo.apm.common.utils;

public interface ProtoOrBuilder extends com.google.protobuf.MessageLiteOrBuilder { }
