/*
 * Hands the fetch layer a new ConfigDataFetcher on each build call.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import com.valdanor.basiccomponent.cdn.b.a_2;
import com.valdanor.basiccomponent.cdn.b.b;

/**
 * <p>
 *     默认实现
 * </p>
 */
public class ConfigDataFetcherFactory implements b {

    @Override
    public a_2 build() {
        return new ConfigDataFetcher();
    }


}
