package com.valdanor.pinduoduo.reflect;

import java.util.Map;

/**
 * Hooks through which Reflector lets outside code block, monitor and report reflective operations.
 */
public interface ReflectInterceptor {

    /**
     * 判断需要拦截反射的类
     * @param component 可能为空
     */
    boolean shouldIntercept(Class<?> clz, ReflectComponent component);

    /**
     * 反射成功
     * @param superClass 指定的父类，未指定时为空
     * @param component 可能为空
     */
    void onReflect(ReflectAction action, Class<?> clz, Class<?> superClass, ReflectComponent component, String biz);

    /**
     * 反射问题上报
     * @param component 可能为空
     */
    void onReport(ReflectErrorType type, Class<?> clz, String biz, String component, Map<String, String> params);

    /**
     * 检测到反射方使用了父类机制
     */
    void onHierarchy(ClassHierarchyEvent event);
}
