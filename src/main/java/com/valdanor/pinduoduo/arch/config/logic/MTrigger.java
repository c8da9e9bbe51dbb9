/*
 * Asks the server for the latest configuration version (cv) and passes incoming versions to
 * MFetcher on a dedicated background handler thread. checkUpdate runs only in the main process. It
 * requests a URL built from the host, app number, environment and app version, verifies the
 * response signature, parses the cv from JSON and hands it to processIncomingCv. The
 * processIncomingCv variants post a message to the handler carrying the cv, the invoking path and
 * a manual/gateway flag, and the handler callback unpacks it into MFetcher.get().enqueue. Every
 * failed check fires a "check_failure" stat event through Dispatcher.
 */
package com.valdanor.pinduoduo.arch.config.logic;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Pair;

import com.google.gson.annotations.SerializedName;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.arch.config.MReporter;
import com.valdanor.pinduoduo.arch.config.RemoteConfig;
import com.valdanor.pinduoduo.arch.config.dispatch.Dispatcher;
import com.valdanor.pinduoduo.arch.config.exception.ErrorCode;
import com.valdanor.pinduoduo.arch.config.exception.FrozenUpgradeException;
import com.valdanor.pinduoduo.arch.config.internal.util.CommonResourceSupplier;
import com.valdanor.pinduoduo.arch.config.internal.util.GsonUtil;
import com.valdanor.pinduoduo.arch.config.util.MUtils;
import com.valdanor.pinduoduo.arch.config.util.SignVerifyInterceptor;
import com.valdanor.pinduoduo.arch.foundation.function.Supplier;
import com.valdanor.pinduoduo.arch.foundation.util.Functions;
import com.valdanor.pinduoduo.arch.quickcall.QuickCall;
import com.valdanor.pinduoduo.arch.quickcall.Response;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadHandler;
import com.valdanor.pinduoduo.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.io.Serializable;

import okhttp3.ResponseBody;

/**
 * Fetch small configuration CV(configuration version)
 */
public class MTrigger {

  private static final String TAG = "Apollo.MTrigger";
  /**
   * The handler callback drops any message whose what differs from this code.
   */
  private static final int MESSAGE_INCOMING_CV = 1001;
  private static final String CV_PROCESSOR_HANDLER_THREAD = "BS#CvPreProcessor";
  /**
   * Put into arg1. The handler treats arg1 == 1 as a manual update and any other value as a
   * gateway update.
   */
  private static final int MANUALLY_UPDATE = 1;
  private static final int GATEWAY_UPDATE = 0;
  private final static String SCHEME = "https://";
  /**
   * Volatile is needed for the double-checked locking in get().
   */
  private static volatile MTrigger INSTANCE;
  private Supplier<ThreadHandler> cvPreProcessorNew;

  /**
   * The four %s slots are filled in order with the app number, the environment, the formatted app
   * version and "1".
   */
  private static final String TEMPLATE = "/mobile-config-api/app_config/%s/%s/%s/%s";

  /**
   * fetch url
   */
  private static final String FETCH_CV_URL_TEMPLATE = "https://config-cdn.example" + TEMPLATE;
  /**
   * fetch url for the htj dev environment
   */
  private static final String HTJ_FETCH_CV_URL = "https://config-test.example" + TEMPLATE;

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

  private MTrigger() {
    initNewHandler();
  }

  private void initNewHandler() {
    cvPreProcessorNew = Functions.cache(new Supplier<ThreadHandler>() {
      @Override
      public ThreadHandler get() {
        // The handler thread and its handler are created inside the supplier passed to
        // Functions.cache.
        Looper looper = ThreadPoolManager
            .instance()
            .newHandlerThread(ThreadBiz.BS, CV_PROCESSOR_HANDLER_THREAD)
            .getLooper();

        return ThreadPoolManager.instance().newHandler(ThreadBiz.BS, looper, new ThreadHandler.Callback() {
          @Override
          public void handleMessage(Message message) {
            int what = message.what;
            if (what != MESSAGE_INCOMING_CV) {
              return;
            }
            Object obj = message.obj;
            // Messages whose obj is not a Pair of two Strings are dropped silently.
            if (!(obj instanceof Pair)) {
              return;
            }
            Pair objPair = (Pair) obj;
            if (objPair.first instanceof String && objPair.second instanceof String) {
              // first is the cv and second is the invoking path, the order used in
              // processIncomingCvNew.
              String cv = (String) ((Pair) obj).first;
              String perceive = (String) ((Pair) obj).second;
              MFetcher.get().enqueue(Pair.create(cv, perceive),
                  message.arg1 == 1);
            }
          }
        });
      }
    });
  }

  /**
   * Gson target for the check response. Only the cv field is read.
   */
  static class FetchCvResp implements Serializable {

    /**
     * cv 版本号
     */
    @SerializedName("cv")
    String cv;
  }

  private final Supplier<String> fetchCvUrlSupplier = Functions.cache(new Supplier<String>() {
    @Override
    public String get() {
      boolean buildHtjTag = RemoteConfig.instance().isHtjDevEnv();
      String host = RemoteConfig.getRcProvider().getHost().configCheckHost();
      String urlInner = !TextUtils.isEmpty(host) ? SCHEME + host + TEMPLATE :
          (buildHtjTag ? HTJ_FETCH_CV_URL : FETCH_CV_URL_TEMPLATE);
      return SafeCalls.formatSafely(urlInner,
          CommonResourceSupplier.appNumberSupplier.get(),
          CommonResourceSupplier.envSupplier.get(),
          MUtils.getFormatAppVersion(),
          "1");
    }
  });

  public void checkUpdate(final String pathInvoking) {
    // In any non-main process no request is sent and no failure event fires.
    if (!MUtils.isMainProcess()) {
      return;
    }
    Logger.i(TAG, "start checkUpdate. url: " + fetchCvUrlSupplier.get());

    QuickCall.ofSDK(fetchCvUrlSupplier.get())
        .callbackOnMain(false)
        .build().enqueue(new QuickCall.Callback<ResponseBody>() {
      @Override
      public void onResponse(Response<ResponseBody> response) {
        boolean success = false;

        if (response != null && response.isSuccessful()) {
          okhttp3.Response rawResponse = response.rawResponse();
          ResponseBody body = response.body();
          if (body != null) {
            try {
              // The body is read once as bytes, and the signature is checked on the raw response
              // and those bytes before any parsing.
              byte[] resBody = body.bytes();
              SignVerifyInterceptor.verify(Pair.create(rawResponse, resBody));
              FetchCvResp resp = GsonUtil.fromJson(new String(resBody),
                  FetchCvResp.class);
              // A null parse result or a missing cv leaves success false and is reported below.
              if (resp != null && resp.cv != null) {
                Logger.i(TAG, "checkUpdate result: " + resp.cv);
                processIncomingCv(resp.cv, pathInvoking);
                success = true;
              }
            } catch (IOException ex) {
              onFailure(ex);
              return;
            }
          }
        }

        // Covers an unsuccessful or null response, a null body, and a body without a cv.
        if (!success) {
          Logger.i(TAG, "checkUpdate fail. "
              + ((response != null && response.rawResponse() != null) ? response
              .rawResponse().toString() : " empty response"));
          Dispatcher.get().onConfigUpdateStatEvent(
              "check_failure", null);
        }
      }

      @Override
      public void onFailure(IOException e) {
        Logger.e(TAG, "MTrigger checkUpdate fail. " + e.getMessage());
        // Only a FrozenUpgradeException with a SignVerifyFailure code is also reported through
        // MReporter. Every failure still fires the stat event.
        if (e instanceof FrozenUpgradeException) {
          if (((FrozenUpgradeException) e).errorCode == ErrorCode.SignVerifyFailure) {
            MReporter.report(ErrorCode.CheckUpdateFailure.code, "Sign verify failure");
          }
        }
        Dispatcher.get().onConfigUpdateStatEvent(
            "check_failure", null);
      }
    });
  }

  public void processIncomingCv(final String cv, final boolean manuallyUpdate, final String path) {
    processIncomingCvNew(cv, manuallyUpdate, path);
  }

  public void processIncomingCvNew(final String cv, final boolean manuallyUpdate, final String path) {
    // The handler is fetched twice, once to obtain the message and once to send it.
    Message message = cvPreProcessorNew.get()
        .obtainMessage("RemoteConfig#processIncomingCv", MESSAGE_INCOMING_CV);
    // The pair order (cv, path) must match how the handler callback unpacks first and second.
    message.obj = Pair.create(cv, path);
    message.arg1 = (manuallyUpdate) ? MANUALLY_UPDATE : GATEWAY_UPDATE;
    cvPreProcessorNew.get().sendMessage("RemoteConfig#processIncomingCvNew", message);
  }

  public void processIncomingCv(final String cv, final String path) {
    // A call without the flag is treated as a gateway update.
    processIncomingCv(cv, false, path);
  }

}
