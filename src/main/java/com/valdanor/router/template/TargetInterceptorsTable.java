package com.valdanor.router.template;

import java.util.Map;

/**
 * Interface for target interceptors table.
 */
public interface TargetInterceptorsTable {

    /**
     * Target interceptors table handling method.
     */
    void handle(Map<Class<?>, String[]> targetInterceptorsTable);

}
