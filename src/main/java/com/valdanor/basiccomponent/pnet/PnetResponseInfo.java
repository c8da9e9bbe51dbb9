/*
 * Holds a response handed to callbacks: status code, headers and a BufferedSource over the body.
 * PnetTaskManager builds it with Okio.buffer wrapping the task's PnetSource, so reads through
 * getConnection block, time out and fail as PnetSource does.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;

import java.util.ArrayList;
import java.util.HashMap;

import okio.BufferedSource;

public class PnetResponseInfo {

    private final StRequest request;
    private final int statusCode;
    private final HashMap<String, ArrayList<String>> headers;
    private final BufferedSource connection;
    private final String httpVersion;

    public PnetResponseInfo(StRequest request, int statusCode, HashMap<String, ArrayList<String>> headers, BufferedSource connection, String httpVersion) {
        this.request = request;
        this.statusCode = statusCode;
        this.headers = headers;
        this.connection = connection;
        this.httpVersion = httpVersion;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }
    
    /**
     * Reading this source on the thread that received a stream onResponse throws
     * IllegalStateException, because PnetTaskManager registers that thread with the PnetSource.
     */
    public BufferedSource getConnection() {
        return connection;
    }
}
