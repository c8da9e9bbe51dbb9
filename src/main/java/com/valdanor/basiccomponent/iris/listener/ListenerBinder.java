package com.valdanor.basiccomponent.iris.listener;

/**
 * Adds and removes TaskListener instances while also acting as an com.liulishuo.okdownload.DownloadListener itself, so it
 * can pass one task's events on to several listeners.
 */
public interface ListenerBinder extends com.liulishuo.okdownload.DownloadListener {
    /**
     * 添加监听
     *
     * @param taskListener listener to add
     */
    void addListener(TaskListener taskListener);

    /**
     * 移除监听
     *
     * @param listener listener to remove
     */
    void removeListener(TaskListener listener);


}
