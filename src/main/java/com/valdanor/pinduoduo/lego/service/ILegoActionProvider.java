/*
 * Router service that builds a lego instance's bridge functions, keyed by int code, from a factory
 * and string rest data.
 */
package com.valdanor.pinduoduo.lego.service;

import android.util.SparseArray;

import com.valdanor.pinduoduo.lego.v8.animation.RawBridgeFunction;
import com.valdanor.router.ModuleService;

import java.util.Map;

public interface ILegoActionProvider extends ModuleService {
    SparseArray<RawBridgeFunction> buildActions(LegoInstance legoInstance, ILegoFactory factory, Map<String, String> restData);

}
