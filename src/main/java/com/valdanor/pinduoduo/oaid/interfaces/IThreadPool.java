/*
 * Declares two entry points for running a Runnable in the background, each labelled by a tag.
 */
package com.valdanor.pinduoduo.oaid.interfaces;

public interface IThreadPool {
    void ioTask(String tag, Runnable runnable);

    void computeTask(String tag, Runnable runnable);
}
