/*
 * Bit flags for cache strategies; the full-service value sets both bits.
 */
package com.valdanor.pinduoduo.amui.cache;

public @interface AmuiCacheStrategyType {
    int MEMORY_CACHE = 1;
    int DISK_CACHE = 1 << 1;
    /**
     * Memory bit 1 combined with disk bit 2 gives 3, so a single value can be tested against
     * either flag with a bitwise AND.
     */
    int FULL_SERVICE_CACHE = 1 | 1 << 1;
}
