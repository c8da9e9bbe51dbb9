/*
 * Contract for any object that can supply a CacheStrategy on demand.
 */
package com.valdanor.pinduoduo.glide.monitor;

public interface CacheStrategyProvider {
    CacheStrategy getCacheStrategy();
}
