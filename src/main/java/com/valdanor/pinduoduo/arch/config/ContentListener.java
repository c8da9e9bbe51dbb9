package com.valdanor.pinduoduo.arch.config;

/**
 * content改变监听
 */
public interface ContentListener {
    /**
     * 内容改变
     */
    void onContentChanged(String key, String oldContent,
                          String newContent);
}
