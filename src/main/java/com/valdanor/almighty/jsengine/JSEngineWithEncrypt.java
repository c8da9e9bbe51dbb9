package com.valdanor.almighty.jsengine;

import android.webkit.ValueCallback;

/**
 * A JSEngine that can also run script bytes that are still encrypted.
 */
public interface JSEngineWithEncrypt extends JSEngine {
    /**
     * 异步执行加密后的脚本代码
     * @param encryptedJsBuffer 加密后的脚本内容
     * @param callback 执行结果回调
     */
    void evaluateEncryptJavascript(byte[] encryptedJsBuffer, ValueCallback<String> callback);
}
