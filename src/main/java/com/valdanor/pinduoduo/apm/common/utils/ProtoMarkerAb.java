package com.valdanor.pinduoduo.apm.common.utils;

import com.google.protobuf.w;

/**
 * Marker interface with no members; it only ties implementers to the protobuf type w.
 */
public interface ProtoMarkerAb
        extends w {
}
