package com.valdanor.router.template;

import com.valdanor.router.RouteInterceptor;

import java.util.Map;

/**
 * Interface for interceptor table.
 */
public interface InterceptorTable {

    /**
     * Interceptor table handling method.
     */
    void handle(Map<String, Class<? extends RouteInterceptor>> targetInterceptorsTable);

}
