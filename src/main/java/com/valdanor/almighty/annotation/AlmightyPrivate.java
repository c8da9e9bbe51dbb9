package com.valdanor.almighty.annotation;

/**
 * 标识 Almighty 内部逻辑引用的方法
 *
 * Module 禁止引用
 */
public @interface AlmightyPrivate {
}
