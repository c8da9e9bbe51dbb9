/*
 * Supplies the NativeCallback that LegoDependency.setM2Manager installs into both OpDispatcher and
 * OpCaller.
 */
package com.valdanor.pinduoduo.lego.dependency;

import com.valdanor.pinduoduo.m2.value.NativeCallback;

public interface FunctionManagerProvider {
    NativeCallback getFunctionManager();
}
