package com.valdanor.pinduoduo.arch.config;

/**
 * What a host hands back from RemoteConfigProvider.getConfigSnapshot; it adds no members.
 */
public interface ConfigSnapshot {
}
