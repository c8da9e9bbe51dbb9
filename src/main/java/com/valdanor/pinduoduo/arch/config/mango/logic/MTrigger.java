/*
 * Learns of new config cv values and moves them onto one background thread for handling.
 * checkUpdate requests the current cv over HTTPS, verifies the response signature, parses the JSON
 * and passes the cv to processIncomingCv. The processIncomingCv overloads pack the cv and a
 * request id into a message for the lazily built handler callback. That callback unpacks the
 * message and enqueues the pair on MFetcher, with a flag that tells manual updates from gateway
 * updates. Failures are logged and sent to Dispatcher as a check_failure event, and sign-verify
 * failures also go to MReporter.
 */
package com.valdanor.pinduoduo.arch.config.mango.logic;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.c.b_2;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.internal.util.CommonResourceSupplier;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.mango.MReporter;
import com.valdanor.pinduoduo.arch.config.mango.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.mango.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.mango.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.mango.util.MUtils;
import com.valdanor.pinduoduo.arch.config.mango.util.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.n;
import com.valdanor.pinduoduo.threadpool.s;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.ai;
import okhttp3.aj;

public class MTrigger {

    private static final String TAG = "RemoteConfig.MTrigger";

    private static volatile MTrigger INSTANCE;

    /**
     * Double-checked lazy singleton. The volatile field lets other threads see a fully built
     * instance.
     */
    public static MTrigger get() {
        if (INSTANCE == null) {
            synchronized (MTrigger.class) {
                if (INSTANCE == null) {
                    INSTANCE = new MTrigger();
                }
            }
        }
        return INSTANCE;
    }

    private static final String SCHEME = "https://";
    /**
     * The four placeholders are filled, in order, with the app number, the environment, the
     * formatted app version and the literal "1".
     */
    private static final String TEMPLATE = "/mobile-config-api/app_config/%s/%s/%s/%s";
    private static final String FETCH_CV_URL_TEMPLATE = SCHEME + "cdn" + ".config.example" + TEMPLATE;
    private static final String HTJ_FETCH_CV_URL = SCHEME + "test" + ".config.example" + TEMPLATE;
    private static final String CV_PROCESSOR_HANDLER_THREAD = "BS#MangoCvPreProcessor";

    private final Supplier<String> fetchCvUrlSupplier = Functions.cache(new Supplier<String>() {
        @Override
        public String get() {
            boolean isHtjDevEnv = RemoteConfig.instance().isHtjDevEnv();
            String configCheckHost = RemoteConfig.getRcProvider().getHost().configCheckHost();
            // A configured check host overrides both built-in hosts. Without one, the
            // dev-environment flag picks the test host over the CDN host.
            String configCheckUrl =
                    TextUtils.isEmpty(configCheckHost) ? (!isHtjDevEnv ? FETCH_CV_URL_TEMPLATE : HTJ_FETCH_CV_URL) :
                            SCHEME + configCheckHost + TEMPLATE;

            return SafeCalls.formatSafely(configCheckUrl, CommonResourceSupplier.mangoAppNumberSupplier.get(),
                    CommonResourceSupplier.envSupplier.get(), MUtils.getFormatAppVersion(), "1");
        }
    });

    /**
     * JSON shape of the check response. Only the cv field is read.
     */
    static class FetchCvResp implements Serializable {
        @SerializedName("cv")
        String cv;
    }

    /**
     * The only message what value the callback acts on. Any other what is ignored.
     */
    private static final int MESSAGE_INCOMING_CV = 1001;

    /**
     * Supplier read by processIncomingCvNew, which calls get twice for each incoming cv: once for
     * the message and once to send it.
     */
    private Supplier<n> cvPreProcessorNew;

    private MTrigger() {
        initNewHandler();
    }

    private void initNewHandler() {
        cvPreProcessorNew = Functions.cache(new Supplier<n>() {
            @Override
            public n get() {
                // The callback runs on the looper of the thread named CV_PROCESSOR_HANDLER_THREAD,
                // so cv handling stays off the caller's thread.
                Looper cvThreadLooper = s.c().a(ThreadBiz.BS, CV_PROCESSOR_HANDLER_THREAD).getLooper();
                return s.c().a(ThreadBiz.BS, cvThreadLooper, new n.c() {
                    @Override
                    public void handleMessage(Message msg) {
                        // Messages with another what, with a non-Pair obj, or with a Pair whose
                        // parts are not both strings are dropped without any log.
                        if (msg.what != MESSAGE_INCOMING_CV) {
                            return;
                        }
                        if (!(msg.obj instanceof Pair)) {
                            // 无效的message
                            return;
                        }
                        if (!(((Pair) msg.obj).first instanceof String) || !(((Pair) msg.obj).second instanceof String)) {
                            // 无效的message
                            return;
                        }
                        // first is the cv and second is the request id, matching the Pair built in
                        // processIncomingCvNew. arg1 carries MANUALLY_UPDATE or GATEWAY_UPDATE.
                        String incomingCV = (String) ((Pair) msg.obj).first;
                        String incomingReqId = (String) ((Pair) msg.obj).second;
                        // 将该cv加入到更新队列中，并标记是否为手动触发
                        MFetcher.get().enqueue(Pair.create(incomingCV, incomingReqId), msg.arg1 == MANUALLY_UPDATE);
                    }
                });
            }
        });
    }

    public void checkUpdate(final String reqId) {
        // Outside the main process the method returns at once, so no request is made and no
        // failure event is sent.
        if (!MUtils.isMainProcess()) {
            // Mango only run in main process
            return;
        }

        // The URL supplier is read here for the log and read again for the request itself.
        b_2.c(TAG, "start checkUpdate. url: " + fetchCvUrlSupplier.get());

        // 拉取最新的cv
        QuickCall.ofSDK(fetchCvUrlSupplier.get())
                .callbackOnMain(false)
                .build()
                .enqueue(new QuickCall.Callback<aj>() {
                    @Override
                    public void onResponse(Response<aj> response) {
                        // success stays false unless a non-null cv is parsed. Every path that
                        // leaves it false ends in exactly one check_failure event.
                        boolean success = false;
                        if (response != null && response.isSuccessful()) {
                            ai rawResponse = response.rawResponse();
                            aj body = response.body();
                            if (body != null) {
                                byte[] bytes = null;
                                // Reading the body and the signature check can both throw
                                // IOException. Either one is routed to onFailure and the method
                                // returns, so check_failure is sent once, from onFailure, and not
                                // again below.
                                try {
                                    bytes = body.bytes();
                                    SignVerifyInterceptor.verify(new Pair<>(rawResponse, bytes));
                                } catch (IOException e) {
                                    onFailure(e);
                                    return;
                                }
                                // Decodes the bytes with the platform default charset. A body that
                                // parses but has no cv counts as a failure.
                                FetchCvResp updateResp = GsonUtil.fromJson(new String(bytes), FetchCvResp.class);
                                if (updateResp != null && updateResp.cv != null) {
                                    b_2.c(TAG,
                                            "checkUpdate result: " + updateResp.cv);
                                    success = true;
                                    // 将cv交给MTrigger处理
                                    processIncomingCv(updateResp.cv, reqId);
                                }
                            }
                        }
                        if (!success) {
                            // The log says empty response when either the response or its raw
                            // response is null.
                            b_2.c(TAG, "checkUpdate fail. " + (response == null ? " empty response" :
                                    (response.rawResponse() == null ? " empty response" : response.rawResponse()
                                            .toString())));
                            Dispatcher.get().onConfigUpdateStatEvent("check_failure", null);
                        }
                    }

                    @Override
                    public void onFailure(IOException exception) {
                        b_2.e(TAG, "MTrigger checkUpdate fail. " + exception.getMessage());
                        // Only a FrozenUpgradeException carrying SignVerifyFailure is also
                        // reported to MReporter, under the CheckUpdateFailure code. Every failure
                        // still sends check_failure.
                        if (exception instanceof FrozenUpgradeException
                                && ((FrozenUpgradeException) exception).errorCode ==
                                ErrorCode.SignVerifyFailure) {
                            MReporter.report(ErrorCode.CheckUpdateFailure.code, "Sign verify failure");
                        }
                        Dispatcher.get().onConfigUpdateStatEvent("check_failure", null);
                    }
                });
    }

    /**
     * Values stored in Message.arg1 to tell the callback how the cv arrived.
     */
    private static final int GATEWAY_UPDATE = 0;
    private static final int MANUALLY_UPDATE = 1;

    /**
     * Delegates to processIncomingCvNew. The two-argument overload below passes manuallyUpdate as
     * false.
     */
    public void processIncomingCv(String cv, boolean manuallyUpdate, String requestId) {
        processIncomingCvNew(cv, manuallyUpdate, requestId);
    }

    public void processIncomingCvNew(String cv, boolean manuallyUpdate, String requestId) {
        // The returned message is filled with a Pair of the cv and then the request id, and with
        // the update kind in arg1. This is the layout the callback checks before enqueuing.
        Message msg = cvPreProcessorNew.get().b("RemoteConfig#processIncomingCv", MESSAGE_INCOMING_CV);
        msg.obj = Pair.create(cv, requestId);
        msg.arg1 = manuallyUpdate ? MANUALLY_UPDATE : GATEWAY_UPDATE;
        // 手动触发的更新，和网关下发的更新，都放入队列来处理
        cvPreProcessorNew.get().b("RemoteConfig#processIncomingCvNew", msg);
    }

    /**
     * Treats the cv as a gateway update, so arg1 becomes GATEWAY_UPDATE.
     */
    public void processIncomingCv(String cv, String requestId) {
        processIncomingCv(cv, false, requestId);
    }

}
