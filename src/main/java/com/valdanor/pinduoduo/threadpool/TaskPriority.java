/*
 * Three task priority levels; ordinals run from Low as 0 to High as 2.
 */
package com.valdanor.pinduoduo.threadpool;

public enum TaskPriority {
    Low,
    Normal,
    High
}
