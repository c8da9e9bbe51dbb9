package com.valdanor.pinduoduo.arch.vita;

/**
 * Resolves a component by its full identifier.
 */
public interface ComponentResolver {

    /**
     * Check whether a component is loadable.
     *
     * @param name Full identifier of the component
     * @return true if the component is ready
     */
    boolean isComponentReady(String name);

    /**
     * Get a {@link ComponentRegistry} instance for given component.
     */
    ComponentRegistry getComponentRegistry(String name);

}
