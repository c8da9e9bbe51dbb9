/*
 * Acts as a trampoline with no screen of its own: it reads the launching intent and then always
 * finishes. A "netbar" deep link from a logged-out account goes to the login route with the
 * original Uri attached. For a logged-in account, the "type" query is read, and for "jump" the
 * "url" query is reported and opened through Router. Any other intent is handed to PushController
 * only when it comes from a notification.
 */
package com.valdanor.station;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.basekit.util.DeviceUtils;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.station_push.PushController;
import com.valdanor.station.util.LaunchHelper;

public class JumpProcessPageActivity extends BaseStationActivity {

    @Override
    protected int getLayoutId() {
        return -1;
    }

    @Override
    protected void initViews() {

    }

    @Override
    protected void parseIntent(Intent intent) {
        super.parseIntent(intent);
        // A null intent finishes at once; this check sits outside the try, so the finally below
        // does not cover it.
        if (intent == null) {
            finish();
            return;
        }
        // The finally makes every path through the try end with finish(), including the early
        // returns and the login redirect.
        try {
            PLog.i("JumpProcessPageActivity", "parseIntent  schema:" + intent.getScheme());
            if (intent != null && TextUtils.equals(intent.getScheme(), "netbar")) {
                if (!AppSession.getInstance().getAccount().isLogin()) {
                    Uri data = intent.getData();
                    Bundle bundle = new Bundle();
                    bundle.putString("targetUrl", "jump_process_page");
                    // Login receives the original Uri as data and "jump_process_page" under
                    // targetUrl; NEW_TASK|CLEAR_TASK clear the current task before login opens.
                    Router.getInstance().build("login")
                            .setData(data)
                            .with(bundle)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK)
                            .go(this);
                    return;
                }

                // LaunchHelper.prepare runs only for logged-in deep links and notification
                // intents, before any routing.
                LaunchHelper.prepare(this);
                Uri uri = intent.getData();
                if (uri == null) {
                    PLog.i("JumpProcessPageActivity", "uri is null");
                    return;
                }
                String paramType = UriParamGuard.getQueryParameter(uri, "type");
                if (TextUtils.isEmpty(paramType)) {
                    PLog.i("JumpProcessPageActivity", "type is null uri:" + uri);
                    return;
                }

                int index;
                // index becomes 0 only when paramType both hashes to the case label and equals
                // "jump"; any other type gives -1 and nothing is opened.
                switch (SafeCalls.stringHash(paramType)) {
                    case 3273774:
                        index = SafeCalls.stringEquals(paramType, "jump") ? 0 : -1;
                        break;
                    default:
                        index = -1;
                }
                switch (index) {
                    case 0:
                        Uri data = intent.getData();
                        String url = UriParamGuard.getQueryParameter(data, "url");
                        // The target url is reported with source "deep_link" before Router opens
                        // it.
                        PushController.reportPushParams(url, "deep_link");
                        Router.getInstance().open(this, url);
                }
            }else if (PushController.isFromNotification(intent)){
                LaunchHelper.prepare(this);
                PLog.i("JumpProcessPageActivity", "fromNotification brand:" + DeviceUtils.getBrand());
                PushController.handlePushIntent(intent, this);
            }
        } finally {
            finish();
        }
    }
}
