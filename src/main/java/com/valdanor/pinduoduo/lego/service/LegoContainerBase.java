package com.valdanor.pinduoduo.lego.service;

/**
 * 实现该接口的类均可看作是一个Lego容器.
 */

public interface LegoContainerBase {
}
