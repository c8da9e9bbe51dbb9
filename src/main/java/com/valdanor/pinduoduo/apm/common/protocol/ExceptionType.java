package com.valdanor.pinduoduo.apm.common.protocol;

/**
 * Kind of an event reported to the apm server.
 */
public enum ExceptionType {
    CRASH, ANR
}
