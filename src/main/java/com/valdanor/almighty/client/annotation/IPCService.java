package com.valdanor.almighty.client.annotation;

/**
 * 用于 IPC Service 标记
 */
public @interface IPCService {
}
