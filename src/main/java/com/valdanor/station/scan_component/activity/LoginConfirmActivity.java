/*
 * Asks the user to confirm or cancel a login started by a scanned QR code, and sends the answer to
 * the server. beforeContentLoad reads the ticket, station code, scene, message and optional JSON
 * extras from the launching Intent. initViews wires both buttons to onClick, which calls
 * submitConfirm with true or false. submitConfirm posts the answer under the confirming flag, and
 * its callback either finishes with a result for the caller or lets the user try again. A
 * confirmed login in scene 20100 also posts a device report, and destroying the screen without a
 * result sends a cancel.
 */
package com.valdanor.station.scan_component.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.scan_component.entity.ScanLoginEntity;
import com.valdanor.toast.ToastUtil;

import java.util.HashMap;
import java.util.Map;

public class LoginConfirmActivity extends BaseStationActivity implements View.OnClickListener {
  TextView confirmButton;
  TextView cancelButton;
  TextView messageText;
  String qrCodeTicket;
  String sttnCode;
  String scene;
  private final String tag = "LoginConfirmActivity";
  Map extraParams = null;
  /**
   * Set when a request starts and cleared when a confirm fails or any response arrives.
   * finishWithResult sets it again so that nothing more is sent.
   */
  boolean confirming = false;

  public LoginConfirmActivity() {
    if (EfixPatchProxy.proxy(this, 2150).handled)
      return;
  }

  private void submitConfirm(boolean confirm) {
    if (EfixPatchProxy.proxy(confirm ? (byte) 1 : (byte) 0, this, 2224).handled)
      return;
    // A second tap while a request is in flight stops here. So does the onDestroy call that
    // follows a finished result.
    if (confirming) {
      Logger.i(tag, "had comfirm, just return");
      return;
    }
    confirming = true;

    HashMap<String, Object> param = new HashMap<>();
    NullSafeOps.safeMapPut(param, "confirm", confirm);
    NullSafeOps.safeMapPut(param, "qrCodeTicket", qrCodeTicket);
    Map map = new HashMap();
    NullSafeOps.safeMapPut(map, "sttn_code", sttnCode);

    // Entries from the ext_info JSON are added after sttn_code, so an sttn_code key among them
    // replaces the value taken from the Intent.
    if (this.extraParams != null) {
      map.putAll(extraParams);
    }
    NullSafeOps.safeMapPut(param, "extraParams", map);

    RequestUtil.postJsonMap("/sixers/api/user/scan/login/confirm", null, param, new JsonCallback<ScanLoginEntity>() {
      @Override
      public void onFailure(int errorCode, String s) {
        super.onFailure(errorCode, s);
        ToastUtil.showTextCentered(s);
        // A failed cancel still closes the screen, and confirming stays set, so the onDestroy that
        // follows sends no second cancel. A failed confirm clears the flag so the user can tap
        // again.
        if (!confirm) {
          finish();
        } else {
          confirming = false;
        }
      }

      @Override
      public void onSuccess(int statusCode, ScanLoginEntity ticketEntity) {
        handleLoginResult(statusCode, ticketEntity);
      }

      private void handleLoginResult(int statusCode, ScanLoginEntity scanLoginEntity) {
        Logger.d(tag, "getWeChatToken");
        // Cleared before the checks, so a confirm the server rejects leaves the buttons usable.
        // finishWithResult sets it again on the paths that close the screen.
        confirming = false;
        if (scanLoginEntity == null) {
          if (!confirm) {
            finishWithResult(false);
          }
          return;
        }
        if (!TextUtils.isEmpty(scanLoginEntity.errorMsg)) {
          ToastUtil.showShort(scanLoginEntity.errorMsg);
        }

        // Success needs all three conditions: a confirm, the success flag and no error message. A
        // confirm that misses any of them keeps the screen open after the toast, while a cancel
        // always closes with false.
        if (confirm && scanLoginEntity.success && TextUtils.isEmpty(scanLoginEntity.errorMsg)) {
          dispatchAppForeground();
          finishWithResult(true);
        } else {
          if (!confirm) {
            finishWithResult(false);
          }
        }
      }
    });

  }

  private void dispatchAppForeground() {
    if (EfixPatchProxy.proxy(this, 2230).handled)
      return;
    // Only scene 20100 sends the report; any other scene, or a missing one, returns here.
    if (!NullSafeOps.safeStringEquals("20100", scene)) {
      Logger.i(tag, "is not 20100, just return");
      return;
    }
    // The response is only logged and a failure is ignored, so this report never changes the login
    // result.
    RequestUtil.postForm("/api/post/device/report", null, null, new JsonCallback<ScanLoginEntity>() {
      @Override
      public void onFailure(int errorCode, String s) {
      }

      @Override
      public void onSuccess(int statusCode, ScanLoginEntity ticketEntity) {
        logReportSuccess(statusCode, ticketEntity);
      }

      private void logReportSuccess(int statusCode, ScanLoginEntity scanLoginEntity) {
        Logger.d(tag, "reportLoginSuc");
      }
    });

  }

  private void finishWithResult(boolean scanLoginResult) {
    if (EfixPatchProxy.proxy(scanLoginResult ? (byte) 1 : (byte) 0, this, 2233).handled)
      return;
    // Set so that the submitConfirm(false) from onDestroy returns at its guard instead of sending
    // a cancel after this result.
    confirming = true;
    Intent resultIntent = new Intent();
    resultIntent.putExtra("scan_login_result", scanLoginResult);
    // The caller reads scan_login_result from an Intent returned with result code 1000, not
    // RESULT_OK.
    setResult(1000, resultIntent);
    finish();
  }

  @Override
  public void onClick(View view) {
    if (EfixPatchProxy.proxy(view, this, 2221).handled) return;
    int viewId = view.getId();
    if (viewId == R.id.bt_login_confirm) {
      submitConfirm(true);
    } else if (viewId == R.id.bt_login_cancel) {
      submitConfirm(false);
    }
  }

  @Override
  public void onDestroy() {
    if (EfixPatchProxy.proxy(this, 2226).handled)
      return;
    super.onDestroy();
    // Runs after super.onDestroy. If no result was sent, or the last confirm failed, this posts a
    // cancel for the ticket.
    submitConfirm(false);
  }

  private void onBackClick(View view) {
    if (EfixPatchProxy.proxy(view, this, 2236).handled)
      return;
    onBackPressed();
  }

  @Override
  public void initViews() {
    if (EfixPatchProxy.proxy(this, 2172).handled)
      return;
    confirmButton = findViewById(R.id.bt_login_confirm);
    cancelButton = findViewById(R.id.bt_login_cancel);
    messageText = findViewById(R.id.tv_message);

    confirmButton.setOnClickListener(this);

    cancelButton.setOnClickListener(this);
  }

  @Override
  public void beforeContentLoad() {
    if (EfixPatchProxy.proxy(this, 2217).handled)
      return;
    super.beforeContentLoad();

    findViewById(R.id.bar_back).setOnClickListener(view -> onBackClick(view));
    NullSafeOps.safeSetText((TextView) findViewById(R.id.tv_title), "登录确认");
    qrCodeTicket = getIntent().getStringExtra("qr_code_ticket");
    sttnCode = getIntent().getStringExtra("sttn_code");
    scene = getIntent().getStringExtra("scene");
    String content = getIntent().getStringExtra("content");
    String extInfo = getIntent().getStringExtra("ext_info");
    if (!TextUtils.isEmpty(extInfo)) {
      // Parsed as a plain Map and later merged into the request's extraParams alongside sttn_code.
      this.extraParams = JSONFormatUtils.fromJson(extInfo, Map.class);
    }
    if (!TextUtils.isEmpty(content)) {
      NullSafeOps.safeSetText(messageText, content);
    }

  }

  @Override
  public int getLayoutId() {
    return R.layout.login_confirm;
  }
}
