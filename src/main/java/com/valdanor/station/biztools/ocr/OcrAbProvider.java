/*
 * Supplies host-side services to the OCR module through ABProvider: experiment lookups, regex
 * config, a JSON blob of scan settings, monitoring reports, raw HTTP posts, image uploads and
 * native trace reports. The methods do not share state and keep nothing between calls. Results are
 * either returned directly or handed to listeners and loggers. Network and upload work runs
 * asynchronously, and failures are mostly logged rather than thrown back.
 */
package com.valdanor.station.biztools.ocr;

import android.text.TextUtils;
import android.util.Pair;

import com.dorridex.station.UploadImageListener;
import com.dorridex.station.abConfig.ABProvider;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.track.api.report.model.CustomReport;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.apm.crash.data.NativeWrongBean;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.functional.DeviceUtil2;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.biztools.image.ImageUploader;
import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.biztools.image.UploadResultListener;
import com.valdanor.station.biztools.utils.DecryptRegexUtil;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.report.ReportManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OcrAbProvider implements ABProvider {

  private static final String TAG = "OcrABProvider";

  @Override
  public boolean isHit(String key, boolean bucketForUid) {
    // A null string value sends the decision to the flow-control bucket; any other value is read
    // as a true/false switch.
    String value = AbTest.getStringValue(key, null);
    // 去ab平台取值
    if (value == null) {
      return AbTest.instance().isFlowControl(key, bucketForUid);
    } else {
      return AbTest.isTrue(key, bucketForUid);
    }
  }

  @Override
  public String getConfig(String key, String defaultValue) {
    // Reads the config entry named station_ocr.<key> as JSON. If parsing yields null, regex stays
    // null and defaultValue is returned unchanged.
    RegexConfig regexConfig = JSONFormatUtils.fromJson(Configuration.getInstance().getConfiguration("station_ocr." + key, ""), RegexConfig.class);
    JsonElement regex = null;
    if (regexConfig != null) {
      regex = regexConfig.getRegex();
    }
    String result = "";
    if (regex != null) {
      // A primitive is unwrapped to its raw string, while an array or object keeps its JSON text;
      // for example, ["a","b"] is returned as that literal text.
      if (regex.isJsonPrimitive()) {
        result = regex.getAsString();
      } else {
        result = regex.toString();
      }
    }
    // Only a non-empty result overrides the caller's default.
    if(!TextUtils.isEmpty(result)) {
      defaultValue = result;
    }
    PLog.d(TAG, "getConfig " + key+", "+defaultValue);
    return defaultValue;
  }

  /**
   * ocr 配置参数
   *
   * @return ocr 配置参数
   */
  @Override
  public String getExtraData() {
    // Every entry is serialized into one JSON object, which is returned as the OCR settings
    // string.
    Map<String, Object> map = new HashMap<>();
    NullSafeOps.safeMapPut(map, "waybill_regular", DecryptRegexUtil.getRegexList());
    NullSafeOps.safeMapPut(map, "use_pre_query", OcrConfig.isPreQueryAllowed());
    NullSafeOps.safeMapPut(map, "url", OcrConfig.getSaveApiPath());
    // send_org_code is left out entirely, not sent empty, when no save URL is configured.
    if (!TextUtils.isEmpty(OcrConfig.getSaveUrl())) {
      NullSafeOps.safeMapPut(map, "send_org_code", OcrConfig.getSaveUrl());
    }
    NullSafeOps.safeMapPut(map, "pda_continuous_recognize", OcrConfig.isOcrOptEnabled());
    NullSafeOps.safeMapPut(map, "need_light_code", OcrConfig.isScanning());
    if (AppInfo.isPda()) {
      NullSafeOps.safeMapPut(map, "pda_model", DeviceUtil2.getModel());
    }
    // Sent as the string "1" or "0", not as a boolean.
    NullSafeOps.safeMapPut(map, "elder_mode", AppSession.getInstance().getUserInfo().isElderMode() ? "1" : "0");
    String data = JSONFormatUtils.toJson(map);
    PLog.d(TAG, "getExtraData: " + data);
    return data;
  }


  /**
   * 上报监控平台
   *
   * @param groupId 监控标签
   * @param message 上报消息
   */
  @Override
  public void kibanaReport(long groupId, String message) {
    PLog.i(TAG, "group id: %d, params: %s", groupId, message);
    // message must be a JSON object whose values are strings; if parsing yields null, nothing is
    // reported.
    Map<String, String> params = (Map<String, String>) JsonUtil.fromJson(message, new TypeToken<Map<String, String>>() {
    }.getType());
    if (params != null) {
      CustomReport customReport = new CustomReport.CustomReportBuilder()
          .setExtras(params)
          .setReportId(groupId)
          .build();
      ReportManager.getInstance().report(customReport);
    }
  }

  @Override
  public void ocrRequest(String url, final String requestJson) {
    PLog.i(TAG, "url: %s, params: %s", url, requestJson);
    // An empty URL or body sends nothing. The response is only logged and is never passed back to
    // the caller.
    if (TextUtils.isEmpty(url) || TextUtils.isEmpty(requestJson)) {
      return;
    }
    RequestUtil.postRaw(url, null, requestJson, new JsonCallback<StationBaseHttpEntity>() {
      @Override
      public void onFailure(int errorCode, String reasonMsg) {
        super.onFailure(errorCode, reasonMsg);
      }

      @Override
      public void onSuccess(int status, StationBaseHttpEntity data) {
        super.onSuccess(status, data);
        if (data != null && data.success) {
          PLog.i(TAG, "ocrRequest success");
        } else {
          PLog.e(TAG, "ocrRequest failed");
        }
      }
    });
  }

  /**
   * 上传文件
   *
   * @param traceId log平台唯一标识，用于排障
   * @param img     上传的图片
   */
  @Override
  public void uploadImage(String traceId, byte[] img, final UploadImageListener listener) {
    // While both the bad-net switch and the flag are on, the upload is skipped and the listener
    // gets no callback at all.
    if (ImageUploader2.abBadNet && ImageUploader2.badNetFlag != null && ImageUploader2.badNetFlag) {
      return;
    }
    PLog.i(TAG, "recognitionId:" + traceId);
    UploadResultListener<String> resultListener = new UploadResultListener<String>() {
      @Override
      public void onSuccess(String data) {
        // Empty data is only logged, so in that case the listener hears neither success nor
        // failure.
        if (!TextUtils.isEmpty(data)) {
          PLog.i(TAG, "url data:" + data);
          listener.onUploadSuccess(data);
        } else {
          PLog.e(TAG, "url data null");
        }
      }

      @Override
      public void onError(int errorCode, String msg) {
        // An error with an empty message is also just logged, and the error code is never
        // forwarded to the listener.
        if (!TextUtils.isEmpty(msg)) {
          PLog.e(TAG, "errorMsg:" + msg);
          listener.onUploadFailed(msg);
        } else {
          PLog.e(TAG, "error msg null");
        }
      }
    };

    // Business line 2 (rural) uses the older uploader; both paths upload with scene 8.
    if (AppSession.getInstance().getUserInfo().getBizType() == 2) {
      ImageUploader imageUploader = new ImageUploader();
      imageUploader.setSceneType(8);
      imageUploader.uploadBytesAsync(img, resultListener);
    } else {
      ImageUploader2 imageUploader2 = new ImageUploader2();
      imageUploader2.setScene(8);
      imageUploader2.uploadBytesAsync(img, resultListener);
    }
  }

  /**
   * 字符串栈转换成long-string栈
   *
   * @param traceStr 字符串线程栈
   * @return long字符串线程栈
   */
  private List<Pair<Long, String>> parseTraceStacks(String traceStr) {
    // Each line must read "<hex address> <symbol>". For example, "7f3a libx.so\nbad" yields the
    // single pair (32570, "libx.so"), and parsing stops at the first malformed line while keeping
    // the pairs before it.
    String[] backtrace = NullSafeOps.safeStringSplit(traceStr, "\n");
    List<Pair<Long, String>> backtraceList = new ArrayList<>();
    int i = 0;
    int len = backtrace.length;
    while (i < len) {
      String stackInfo = backtrace[i];
      String[] split = NullSafeOps.safeStringSplit(stackInfo, " ");
      // A wrong field count and a non-hex address both end parsing with the pairs collected so
      // far.
      if (split.length != 2) {
        return backtraceList;
      }
      try {
        Long num = Long.parseLong(split[0], 16);
        backtraceList.add(Pair.create(num, split[1]));
        i++;
      } catch (Exception e) {
        break;
      }
    }
    return backtraceList;
  }

  /**
   * 上报Native线程栈
   *
   * @param traceStr ocr线程堆栈
   * @param type     异常名称
   * @param name     上报的异常类型
   * @param desc     描述
   */
  @Override
  public void uploadNativeTrace(String traceStr, String type, String name, String desc) {
    PLog.i(TAG, "trace: " + traceStr + ", name: " + type + ", type: " + name + ", desc: " + desc);
    try {
      List<Pair<Long, String>> traceStacks = parseTraceStacks(traceStr);
      NativeWrongBean.NativeWrongBeanBuilder beanBuilder = NativeWrongBean.NativeWrongBeanBuilder.create();
      // Thread name and id come from the calling thread, and the id is narrowed from long to int.
      beanBuilder.withThreadName(Thread.currentThread().getName())
          .withThreadId((int) Thread.currentThread().getId())
          .withExceptionName(type)
          .withDescription(desc);
      // An empty parse still produces a report, only without a backtrace.
      if (traceStacks.size() != 0) {
        beanBuilder.withBacktrace(traceStacks.toArray(new Pair[0]));
      }
      NativeWrongBean nativeWrongBean = beanBuilder.build();
      CrashPlugin.getInstance().reportNativeWrong(name, nativeWrongBean);
    } catch (Exception e) {
      PLog.i(TAG, "reportStacks error:", NullSafeOps.safeExceptionMessage(e));
    }
  }
}
