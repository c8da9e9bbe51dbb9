package com.valdanor.pinduoduo.upload.task;

import java.util.List;
import java.util.Map;

import okhttp3.Dns;

/**
 * One transfer: execute runs it on the calling thread and returns its result; cancel stops a
 * running one from another thread.
 */
public interface Task<T> {

    T execute(ProgressListener listener);

    void cancel();

    /**
     * Makes transfer tasks. newCallWithHeaders pins certificates: its map is host pattern to
     * "sha256/..." pins.
     */
    interface TaskFactory<Req, Resp> {

        Task<Resp> newCallWithHeaders(Req request, Map<String, List<String>> pins, Dns dns, Map<String, String> extras);

        Task<Resp> newCall(Req request, Dns dns, Map<String, String> extras);
    }
}
