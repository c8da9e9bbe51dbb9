package com.valdanor.almighty.client.annotation;

/**
 * 用于标记组件内的私有类和方法
 */
public @interface AlmightyPrivate {
}
