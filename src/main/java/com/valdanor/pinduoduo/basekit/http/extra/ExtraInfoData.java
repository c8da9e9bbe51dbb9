/*
 * Bundles data that travels with an HTTP exchange: response headers, a free-form info map, an
 * HttpError and a RequestDetailModel, all set through the constructor.
 */
package com.valdanor.pinduoduo.basekit.http.extra;

import com.valdanor.pinduoduo.basekit.http.entity.HttpError;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;

import java.util.HashMap;
import java.util.Map;

public class ExtraInfoData {

    public Map<String, String> headers = new HashMap<>();

    public Map<String, Object> extraInfo = new HashMap<>();

    public HttpError httpError = null;

    private final RequestDetailModel netInfo;

    /**
     * Assigns the arguments as given, so the default empty maps are replaced and a null argument
     * leaves that field null.
     */
    public ExtraInfoData(Map<String, String> headers, Map<String, Object> extraInfo, HttpError httpError, RequestDetailModel netInfo) {
        this.headers = headers;
        this.extraInfo = extraInfo;
        this.httpError = httpError;
        this.netInfo = netInfo;
    }

    /**
     * Prints headers, extraInfo and httpError but not netInfo.
     */
    @Override
        public String toString() {
            return "ExtraInfoData{" +
                    "headers=" + headers +
                    ", extraInfo=" + extraInfo +
                    ", httpError=" + httpError +
                    '}';
        }
    }
