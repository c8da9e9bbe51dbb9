/*
 * Labels for reflective operations, each carrying a string name; Reflector passes the constant to
 * onReflect and puts its name into report parameters under the action key.
 */
package com.valdanor.pinduoduo.reflect;

/**
 * 反射行为
 */
public enum  ReflectAction {

    GET_CONSTRUCTOR("getConstructor"),

    GET_DECLARED_CONSTRUCTOR("getDeclaredConstructor"),

    CLZ_NEW_INSTANCE("clz_newInstance"),

    CONSTRUCTOR_NEW_INSTANCE("constructor_newInstance"),

    GET_FIELD("getField"),

    GET_DECLARED_FIELD("getDeclaredField"),

    GET_METHOD("getMethod"),

    GET_DECLARED_METHOD("getDeclaredMethod"),

    GET("get"),

    SET("set"),

    INVOKE("invoke"),

    GET_ANNOTATION("getAnnotation"),

    ANNOTATION_TYPE("annotationType"),

    FIND_FIELD("findField"),

    FIND_METHOD("findMethod");

    private final String actionName;

    ReflectAction(String actionName) {
        this.actionName = actionName;
    }

    /**
     * This text is what appears in the action entry of report maps, for example clz_newInstance
     * for CLZ_NEW_INSTANCE.
     */
    public String getActionName() {
        return actionName;
    }
}
