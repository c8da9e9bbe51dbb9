package com.valdanor.station.web;

/**
 * 提供JS-API的类会实现此接口
 */
public interface JsApiModule {

    /**
     * 设置容器env，动态绑定修改context
     */
    default void setContext(JsApiContext context) {

    }
}
