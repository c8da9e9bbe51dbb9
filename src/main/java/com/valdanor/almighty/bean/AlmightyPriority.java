package com.valdanor.almighty.bean;

/**
 * Priority of AI calls
 *
 */
public enum AlmightyPriority {
    /**
     * Declaration order gives HIGH a lower ordinal than LOW.
     */
    HIGH,
    LOW
}
