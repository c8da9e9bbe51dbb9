/*
 * Gives the CDN fetcher layer a new ConfigDataFetcher on every build call, so no fetcher instance
 * is shared.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import com.valdanor.basiccomponent.cdn.fetcher.DataFetcher;
import com.valdanor.basiccomponent.cdn.fetcher.DataFetcherFactory;

public class ConfigDataFetcherFactory implements DataFetcherFactory {

    public ConfigDataFetcherFactory() {
    }

    @Override
    public DataFetcher build() {
        return new ConfigDataFetcher();
    }
}
