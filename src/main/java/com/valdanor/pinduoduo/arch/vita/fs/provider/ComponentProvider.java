/*
 * Contract for listing component entries and looking one up by component id.
 */
package com.valdanor.pinduoduo.arch.vita.fs.provider;

import java.util.List;

public interface ComponentProvider {
    List<ComponentEntry> listComponents();

    ComponentEntry findComponent(String componentId);
}
