/*
 * Fills in missing per-call tracking objects on an outgoing request, then asks the multi-active
 * adapter which shard the request's path and host map to, and adds a shard header when the result
 * confirms the caller's own shard key. intercept() runs once per call. It first tags a fresh
 * RequestDetailModel and ConnectProfile if the call lacks them. It then lets web-module requests
 * with multi-active off skip the shard lookup. The lookup result and the request start time are
 * written into the detail model before the request is passed on.
 */
package com.valdanor.pinduoduo.net_adapter.hera.interceptor;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.arch.quickcall.cookie.ModuleType;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall.FastWebType;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall.MultiActiveType;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestDetailUtils;
import com.valdanor.pinduoduo.arch.quickcall.util.RequestModelUtils;
import com.valdanor.pinduoduo.net_adapter.AbstractMultiActiveAdapter;
import com.valdanor.pinduoduo.net_base.hera.model.ConnectProfile;
import com.valdanor.pinduoduo.net_base.hera.model.FastWebDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.Options;
import com.valdanor.pinduoduo.net_base.hera.model.RequestDetailModel;
import com.valdanor.pinduoduo.net_base.hera.model.multiactive.MultiActiveInfo;
import com.valdanor.pinduoduo.net_base.hera.util.UrlUtils2;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 补全请求缺失的 RequestDetailModel 与 ConnectProfile，并根据多活分片结果添加分片请求头。
 */
public class AssembleInfoInterceptor implements Interceptor {
    /**
     * May be null; intercept() then only logs an error and skips the shard lookup, while still
     * stamping the start time.
     */
    private AbstractMultiActiveAdapter adapter;

    public AssembleInfoInterceptor(AbstractMultiActiveAdapter adapter) {
        this.adapter = adapter;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        // Looked up from the call rather than the request, so a model attached upstream is reused
        // and its fields are written in place.
        RequestDetailModel detailModel = RequestDetailUtils.getRequestDetail(chain.call());
        Request request = chain.request();
        ConnectProfile connectProfile = RequestModelUtils.getMonitorModel(request);
        Request.Builder builder = chain.request().newBuilder();
        // The new model is tagged by reference, so the later writes to multiActiveInfo and
        // requestStartTime still reach the tag of the request built from this builder.
        if (detailModel == null) {
            detailModel = new RequestDetailModel();
            detailModel.traceId = "auto_fill_trace";
            builder.tag(RequestDetailModel.class, detailModel);
            Logger.d("AssembleInfoInterceptor", "fill RequestDetailModel");
        }
        if (connectProfile == null) {
            builder.tag(ConnectProfile.class, new ConnectProfile());
            Logger.d("AssembleInfoInterceptor", "fill ConnectProfile");
        }
        if (request != null) {
            Options options = request.tag(Options.class);
            // Only requests whose options mark the web module take this branch; all others go
            // straight to the shard lookup below.
            if (options != null && TextUtils.equals(options.getExtension("extension_module_type"), ModuleType.WEB.toString())) {
                // Web requests stop here when the multi-active experiment flag in the detail model
                // is off: the start time is stamped and the request proceeds with no shard lookup
                // or header.
                if (!detailModel.networkOptExpModel.isWebMultiActive) {
                    Logger.i("AssembleInfoInterceptor", "of web multi active ab false. url:%s",
                            request.url().toString());

                    //compute build detailModel
                    if (detailModel != null) {
                        detailModel.requestStartTime = SystemClock.elapsedRealtime();
                    }
                    return chain.proceed(builder.build());
                }

                // Even with the experiment on, the request's own extension must equal the enabled
                // status value, otherwise it also proceeds without a shard lookup.
                if (!TextUtils.equals(options.getExtension("extension_web_multi_active_status"),
                        MultiActiveType.WEB_MULTI_ACTIVE_TRUE.getValue())) {
                    Logger.i("AssembleInfoInterceptor", "of web multi active disable. url:%s",
                            request.url().toString());

                    //compute build detailModel
                    if (detailModel != null) {
                        detailModel.requestStartTime = SystemClock.elapsedRealtime();
                    }
                    return chain.proceed(builder.build());
                }
                Logger.i("AssembleInfoInterceptor", "of web multi active enable. url:%s",
                        request.url().toString());

                // Fast-web requests get their FastWebDetailModel marked and timed on the
                // elapsed-realtime clock, matching requestStartTime; a missing tag is simply
                // skipped.
                if (TextUtils.equals(options.getExtension("extension_fast_web_status"),
                        FastWebType.FAST_WEB_TRUE.getValue())) {
                    FastWebDetailModel fastWebDetailModel = request.tag(FastWebDetailModel.class);
                    if (fastWebDetailModel != null) {
                        fastWebDetailModel.isFastWeb = true;
                        fastWebDetailModel.fastWebStartTime = SystemClock.elapsedRealtime();
                    }
                }

            }
        }
        Options options = null;
        if (request != null) {
            options = request.tag(Options.class);
        }
        // Empty strings mean no custom shard info, and the header check below then never passes.
        String key = "";
        String value = "";
        if (options != null) {
            Pair<String, String> pair = options.getCustomShardInfo();
            if (pair != null) {
                key = pair.first;
                value = pair.second;
            }
        }

        if (adapter != null) {
            String url = request.url().toString();
            MultiActiveInfo multiActiveInfo = adapter.getShardKeyResult(UrlUtils2.getPath(url),
                    UrlUtils2.getHost(url), key, value);
            // A null result leaves the detail model untouched and adds no header.
            if (multiActiveInfo != null) {
                detailModel.multiActiveInfo = multiActiveInfo;
                //Add Hebo head
                if (!TextUtils.isEmpty(key)
                        && !TextUtils.isEmpty(multiActiveInfo.shardKey)
                        && TextUtils.equals(multiActiveInfo.shardKey, key)
                        && !TextUtils.isEmpty(value)) {
                    builder.header("x-hebo-shard", key + "=" + value);
                }
                detailModel.addTempLog("AssembleInfoInterceptor", "fill url:" + url + ",multiActiveInfo:" + multiActiveInfo);
            }
        } else {
            Logger.e("AssembleInfoInterceptor", "AssembleInfoInterceptor is null");
        }

        //compute build detailModel
        if (detailModel != null) {
            // Set as the last step so the stamp excludes the shard lookup above.
            detailModel.requestStartTime = SystemClock.elapsedRealtime(); // 此处代表发起请求
        }

        return chain.proceed(builder.build());
    }
}
