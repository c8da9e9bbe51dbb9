/*
 * Single-method callback interface that is handed a Request.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.request;

public  interface RequestListener {
    public void onRequest(Request req);
}
