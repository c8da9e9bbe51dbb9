/*
 * Declares a module service, named by ROUTER, that checks step data either asynchronously through
 * a callback or synchronously as a JSON object for a given time.
 */
package com.valdanor.pinduoduo.permission.step;

import android.content.Context;

import com.melvetor.android.common.callback.ICommonCallBack;
import com.valdanor.router.ModuleService;

import org.json.JSONObject;

public interface IPermissionStepCount extends ModuleService {
    String ROUTER = "IStepCount";

    void checkStep(Context context, ICommonCallBack callback);

    JSONObject checkStepSync(long time);
}
