/*
 * Sink that the logging wrapper forwards each level, tag and message to.
 */
package com.valdanor.basiccomponent.pnet.jni.struct;

public interface ILogger {
    /**
     * write log api
     */
    void Write(int level, String tag, String msg);
}
