/*
 * Enumerates two patch kinds, each with a string tag and an integer priority.
 */
package com.valdanor.pinduoduo.upgrade;

public enum PatchType {
    TINKER("tinker", 0),
    EFIX("efix", 3);

    public final String tag;
    public final int priority;

    PatchType(String tag, int priority) {
        this.tag = tag;
        this.priority = priority;
    }

}
