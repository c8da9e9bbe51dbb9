// Stand-in for the Huawei HMS auto-init helper: HMS is not available here, nothing to start.
package com.huawei.hms.aaid.init;

import android.content.Context;

public class AutoInitHelper {

    public static void doAutoInit(Context context) {
    }
}
