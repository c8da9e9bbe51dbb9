/*
 * LegoDependency.registerFactory hands it to LegoContext.setElementFactory; it builds a
 * HybridBridge for a given LegoContext.
 */
package com.valdanor.pinduoduo.lego.dependency;

import com.valdanor.pinduoduo.lego.v8.context.HybridBridge;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;

public interface RuntimeFactory {
   HybridBridge createBridge(LegoContext legoContext);
}
