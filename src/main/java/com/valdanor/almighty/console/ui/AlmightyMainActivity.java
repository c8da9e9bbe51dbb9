/*
 * On creation, fetches the SDK from AlmightyManager and closes at once if there is no launching
 * intent or no SDK. Otherwise it records the "type" extra, which defaults to 0.
 */
package com.valdanor.almighty.console.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.valdanor.almighty.AlmightyManager;
import com.valdanor.almighty.sdk.AlmightySdkApi;

public class AlmightyMainActivity extends AppCompatActivity {
    /**
     * Static, so all instances share it.
     */
    private static AlmightySdkApi almightySdk;
    private int launchType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        almightySdk = AlmightyManager.getSdk();
        Intent intent = getIntent();
        if (intent == null || almightySdk == null) {
            finish();
            return;
        }
        launchType = intent.getIntExtra("type", 0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only launch type 0 drops the shared SDK reference; other types leave it set after this
        // activity is gone.
        if (launchType == 0) {
            almightySdk = null;
        }
    }
}
