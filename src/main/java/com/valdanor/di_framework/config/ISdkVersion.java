/*
 * A module service that reports an SDK version, a minimum supported version and a list of file
 * names.
 */
package com.valdanor.di_framework.config;

import com.valdanor.router.ModuleService;

import java.util.List;

public interface ISdkVersion extends ModuleService {
    long sdkVersion();

    long supportMinVersion();

    List<String> getFileName();

}
