/*
 * Holds batching settings as plain package-private fields with no logic.
 */
package com.melvetor.android.common.stat.core;

class BatchConfig {
    long interval;
    int  memoryCapacity;
    int  mmkvCapacity;
    int  supplyLimit;
    int mergeLimit;
}
