/*
 * Router module service exposing uploadDynamicSoStorage(Context), with its module name in
 * MODULE_NAME.
 */
package com.valdanor.pinduoduo.dynamic_so;

import android.content.Context;

import com.valdanor.router.ModuleService;

public interface IDynamicSoUploadTask extends ModuleService {
    void uploadDynamicSoStorage(Context context);

    String MODULE_NAME = "IDynamicSoUploadTask";
}
