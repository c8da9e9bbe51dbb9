/*
 * Marker interface that adds nothing to ModuleService.
 */
package com.valdanor.router;

public interface GlobalService extends ModuleService {
}
