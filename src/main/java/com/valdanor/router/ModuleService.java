/*
 * Empty marker interface that declares no methods for implementers.
 */
package com.valdanor.router;

public interface ModuleService {
}
