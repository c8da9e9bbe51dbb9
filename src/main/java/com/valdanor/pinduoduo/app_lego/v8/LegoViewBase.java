/*
 * Supplies the lego page provider with a map of device and app parameters, and returns the event
 * listener passed to the constructor. getBaseParams always adds the operating system, model and
 * system release. It adds the app version and screen metrics only when a context was supplied.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.content.Context;
import android.content.res.Resources;
import android.os.Build;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.app_lego.view.BaseLegoPageProvider;
import com.valdanor.pinduoduo.basekit.commonutil.VersionUtils;
import com.valdanor.pinduoduo.lego.view.LegoEventListener;

import java.util.HashMap;
import java.util.Map;

public abstract class LegoViewBase extends BaseLegoPageProvider {
    private LegoEventListener legoView;
    private Context context;

    public LegoViewBase(Context context, LegoEventListener legoEventListener) {
        super(context);
        this.context = context;
        this.legoView = legoEventListener;
    }

    @Override
    public Map<String, Object> getBaseParams() {
        Map<String, Object> paramMap = new HashMap<>();
        NullSafeOps.safeMapPut(paramMap, "os", "Android");
        NullSafeOps.safeMapPut(paramMap, "model", Build.MODEL);
        NullSafeOps.safeMapPut(paramMap, "systemVersion", Build.VERSION.RELEASE);
        // Without a context only the three device keys are returned. Density is a display scale
        // factor, while screenWidth and screenHeight are raw pixel counts from the display
        // metrics.
        if (context != null) {
            NullSafeOps.safeMapPut(paramMap, "version", VersionUtils.getVersionName(context));
            Resources resources = context.getResources();
            NullSafeOps.safeMapPut(paramMap, "density", resources.getDisplayMetrics().density);
            NullSafeOps.safeMapPut(paramMap, "screenWidth", resources.getDisplayMetrics().widthPixels);
            NullSafeOps.safeMapPut(paramMap, "screenHeight", resources.getDisplayMetrics().heightPixels);
        }
        return paramMap;
    }

    @Override
    public LegoEventListener getLegoEventListener() {
        return legoView;
    }
}
