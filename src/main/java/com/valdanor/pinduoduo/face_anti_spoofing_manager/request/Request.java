/*
 * Mutable request description built through chained setters that return this.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.request;

public class Request {
    private String method;
    private Object body;
    private String url;
    private ResponseCallback callback;
    private RequestParams params;
    private String tag;

    public Request post(){
        // method is set only here; it stays null unless post() is called.
        method = "POST";
        return this;
    }

    public Object getBody() {
        return body;
    }

    public String getUrl() {
        return url;
    }

    public ResponseCallback getCallback() {
        return callback;
    }

    public String getTag() {
        return tag;
    }

    public Request setUrl(String url){
        this.url = url;
        return this;
    }

    public Request setTag(String tag){
        this.tag = tag;
        return this;
    }

    public Request setCallback(ResponseCallback cb){
        // A null callback is ignored, so an earlier callback cannot be cleared this way.
        if (cb != null) {
            callback = cb;
        }
        return this;
    }

    public RequestParams getParams() {
        return params;
    }
}
