/*
 * Single init() hook; LegoDependency.getHost creates the class through newInstance, so
 * implementations need an accessible no-arg constructor.
 */
package com.valdanor.pinduoduo.lego.dependency;

public interface Initializer {
   void init();
}
