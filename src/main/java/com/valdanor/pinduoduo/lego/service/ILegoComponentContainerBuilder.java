package com.valdanor.pinduoduo.lego.service;

import com.valdanor.router.ModuleService;

/**
 * Container builder that the router resolves through ROUTE.
 */
public interface ILegoComponentContainerBuilder extends LegoContainerBase,ModuleService{
    String ROUTE = "LegoComponentContainerBuilder";
}
