/*
 * Module service contract with a name constant and one call that uploads dynamic so storage for a
 * Context.
 */
package com.melvetor.android.common;

import android.content.Context;

import com.valdanor.router.ModuleService;

public interface IDynamicSoUploadTask extends ModuleService {

    String MODULE_NAME = "IDynamicSoUploadTask";

    void uploadDynamicSoStorage(Context context);
}
