/*
 * Per-request state: a fixed request and callback, plus a mutable id, headers, interceptor, retry
 * count and error message.
 */
package com.valdanor.basiccomponent.pnet;

import com.valdanor.basiccomponent.pnet.jni.struct.StRequest;

import java.util.ArrayList;
import java.util.HashMap;

class RequestTask {
    public final StRequest request;
    public final PnetTaskCallback callback;

    public int id;

    public HashMap<String, ArrayList<String>> headers;

    public PnetSource interceptor = null;

    public int retryCount = 0;

    public String errorMsg = "";

    public RequestTask(int id, StRequest request, PnetTaskCallback callback) {
        this.id = id;
        this.request = request;
        this.callback = callback;
        // Field initializers run before the constructor body, so this assignment overrides the
        // false below.
        isSpecial = callback instanceof PnetStreamCallback;
    }

    boolean isSpecial = false;


}
