package com.valdanor.pinduoduo.reflect;

/**
 * Raised by Reflector when a caller reflects through a superclass (Reflector.ofSubclass): which
 * class, through which superclass, for which business. Handed to ReflectInterceptor.onHierarchy.
 */
public class ClassHierarchyEvent {
    public final Class<?> targetClass;
    public final Class<?> superClass;
    public final String bizName;

    public ClassHierarchyEvent(Class<?> targetClass, Class<?> superClass, String bizName) {
        this.targetClass = targetClass;
        this.superClass = superClass;
        this.bizName = bizName;
    }
}
