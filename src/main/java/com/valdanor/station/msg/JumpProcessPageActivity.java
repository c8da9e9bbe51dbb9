/*
 * Routes one incoming intent and then finishes. A netbar-scheme link sends a logged-out user to
 * login with the link attached, and for a logged-in user opens the url query parameter when type
 * is jump. A notification intent is handed to PushController; otherwise a non-empty
 * notification_jump_url extra is reported, with its track info, and opened. The logged-in branches
 * call LoginNavigator.goHomeTabIfSingleTop before routing.
 */
package com.valdanor.station.msg;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.efix.EfixPatchProxy;
import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.basekit.util.RomOsUtil;
import com.valdanor.station.RouteNavigator;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.deeplink.DeepLinkReport;
import com.valdanor.station.common.LoginNavigator;
import com.valdanor.station.station_push.PushController;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理外部通过 netbar scheme 调起的跳转，
 * 以及消息推送的跳转。
 */
public class JumpProcessPageActivity extends BaseStationActivity {

  private static final String TAG = "JumpProcessPageActivity";

  @Override
  public int getLayoutId() {
    return -1;
  }

  @Override
  public void initViews() {

  }

  @Override
  public void handleIntent(Intent intent) {
    if(EfixPatchProxy.dispatchOneArg(intent,this,616).isSupported){
      return;
    }
    super.handleIntent(intent);
    if (intent == null) {
      finish();
      return;
    }

    // Early returns inside this try still reach the finally block, so the activity finishes on
    // every path past the null check.
    try {
      PLog.i(TAG, "parseIntent  schema:" + intent.getScheme());
      // 外部通过 netbar scheme 启动，未登录时先跳转登录页
      if (TextUtils.equals(intent.getScheme(), "netbar")) {

        // The Uri travels as the route's data and targetUrl is set to jump_process_page; NEW_TASK
        // with CLEAR_TASK replaces any existing task.
        if (!AppSession.getInstance().getUser().isLogin()) {
          Uri uri = intent.getData();
          Bundle bundle = new Bundle();
          bundle.putString("targetUrl", "jump_process_page");
          assert uri != null;
          DeepLinkReport.reportDeepLink("netbar_jump_unlogin", "jump_process_page", null, null);
          RouteNavigator.getInstance().buildRoute("login").setData(uri).with(bundle)
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
              .go(JumpProcessPageActivity.this);
        } else {
          LoginNavigator.goHomeTabIfSingleTop(this);
          Uri uri = intent.getData();
          if (uri == null) {
            PLog.i(TAG, "uri is null");
            return;
          }
          // A missing or empty type ends handling here; types other than jump are accepted but do
          // nothing.
          String type = UriParamGuard.getQueryParameterSafe(uri, "type");

          if (TextUtils.isEmpty(type)) {
            PLog.i(TAG, "type is null uri:" + uri);
            return;
          }

          // For a link whose query has type=jump and url=X, X is reported as a deep link and as a
          // push param, then opened through the route navigator.
          if (NullSafeOps.safeStringEquals(type, "jump")) {
            String jumpUrl = UriParamGuard.getQueryParameterSafe(intent.getData(), "url");
            DeepLinkReport.reportDeepLink("netbar_jump", jumpUrl, null, uri.toString());
            PushController.reportPushParams(jumpUrl, "deep_link");
            RouteNavigator.getInstance().navigateWithMonitor(this, jumpUrl);
          }
        }
      } else if (PushController.isFromNotification(intent)) {
        // 点击通知栏
        LoginNavigator.goHomeTabIfSingleTop(this);
        PLog.i(TAG, "fromNotification brand:" + RomOsUtil.getBrand());
        PushController.handlePushIntent(intent, this);
      } else {
        // Neither netbar nor a notification: only an intent carrying a non-empty
        // notification_jump_url extra is routed, and anything else just finishes.
        String jumpUrl = intent.getStringExtra("notification_jump_url");

        if (!TextUtils.isEmpty(jumpUrl)) {
          LoginNavigator.goHomeTabIfSingleTop(this);

          // track_info, when present, must be a JSON object; its fields plus type=click are
          // reported as an app_push event. Malformed JSON is printed and skipped, and navigation
          // still happens.
          String trackInfo = intent.getStringExtra("track_info");
          if (trackInfo != null) {
          try {
            assert trackInfo != null;
            JSONObject jsonObject = new JSONObject(trackInfo);
            HashMap<String, String> map = JSONFormatUtils.json2Map(jsonObject);
            assert map != null;
            NullSafeOps.safeHashMapPut(map, "type", "click");
            PushController.reportPushEvent("app_push", map);
          } catch (JSONException e) {
            e.printStackTrace();
          }
          }
          jumpUrl = intent.getStringExtra("notification_jump_url");
          DeepLinkReport
              .reportDeepLink("notification_jump_url", jumpUrl, null,
                  intent.getData() != null ? intent.getData().toString() : null);
          RouteNavigator.getInstance().navigateWithMonitor(this, jumpUrl);
        }
      }
    } finally {
      finish();
    }
  }
}
