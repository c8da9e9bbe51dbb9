package com.valdanor.pinduoduo.upload.task;

/**
 * The progress listener a caller hands to {@link Task#execute}, typed by the task's result.
 */
public interface TransferListener<T> extends ProgressListener {
}
