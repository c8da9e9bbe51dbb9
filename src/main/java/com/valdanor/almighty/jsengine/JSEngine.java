package com.valdanor.almighty.jsengine;

/**
 * js 引擎
 */
public interface JSEngine {
}
