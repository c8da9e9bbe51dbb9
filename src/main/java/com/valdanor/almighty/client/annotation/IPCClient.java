package com.valdanor.almighty.client.annotation;

/**
 * 用于标记 IPC Client
 */
public @interface IPCClient {
}
