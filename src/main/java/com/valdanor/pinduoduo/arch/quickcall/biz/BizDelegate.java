/*
 * Declares the hooks that quick-call code hands to a business layer. They cover building Calls for
 * API and webfast requests, turning a Response into an HttpErrorResponse, reporting request end,
 * reading config and lite AB values, and event and lifecycle callbacks.
 */
package com.valdanor.pinduoduo.arch.quickcall.biz;

import com.valdanor.pinduoduo.arch.quickcall.HttpErrorResponse;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.QuickCallException;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.lang.reflect.Type;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

public interface BizDelegate {

    void qcRequestEnd(String msg, RequestDetailModel requestDetailModel);

    Call getApiCall(Request request, Options options);

    HttpErrorResponse processResponse(Response response, Type type, QuickCall quickCall) throws QuickCallException;

    Call getWebfastCall(Request request, Options options);

    /**
     * Default bodies make these hooks optional for implementers; the defaults do nothing, return
     * an empty string, or report false.
     */
    default void onEvent(Object event){}

    default void onRequestStart(Request.Builder builder, Request request, boolean isWebfast){}


    default void onRequestReady(Request.Builder builder, Request request){}


     default String getConfigString(String key){
        return "";
    }


    default void onReset(){

    }
    boolean getLiteAb(String key, boolean defaultValue);


    default boolean isDowngraded(){
         return  false;
    }


    default  boolean isFallbackEnabled(){
         return false;
    }


}
