/*
 * LegoDependency.registerV8Callback hands it to ComponentRegistry; it fills two int-keyed maps,
 * one of component factories and one of classes.
 */
package com.valdanor.pinduoduo.lego.dependency;

import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;

import java.util.Map;

public interface ModuleCallback {
   void registerComponents(Map<Integer, BaseComponent.ComponentFactory> adapters, Map<Integer, Class> lazyFactoryClasses);
}
