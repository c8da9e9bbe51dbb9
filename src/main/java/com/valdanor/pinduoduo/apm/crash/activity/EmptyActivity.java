/*
 * Activity that finishes itself as soon as it is created, then passes the runtime with status 0 to
 * SensitiveApiGuard.exitRuntime.
 */
package com.valdanor.pinduoduo.apm.crash.activity;

import android.app.Activity;
import android.os.Bundle;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

public class EmptyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finish();
        SensitiveApiGuard.exitRuntime(Runtime.getRuntime(), 0);
    }
}
