package com.valdanor.router.template;

import java.util.Map;

/**
 * Interface for route table.
 */
public interface RouteTable {

    /**
     * Route table handling method.
     */
    void handle(Map<String, Class<?>> routeTable);
}
