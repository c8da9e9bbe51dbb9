/*
 * Module service entry point: the service counts as available when the Yoga native library loads,
 * and each ofBusiness call returns a new SdkEngine for that business type and slot.
 */
package com.valdanor.pinduoduo.lego.v8;

import android.content.Context;

import com.valdanor.pinduoduo.lego.service.ILegoModuleService;
import com.valdanor.pinduoduo.lego.service.LegoInstance;
import com.valdanor.pinduoduo.lego.v8.yoga.YogaLoaderTool;

public class LegoSDKServiceImpl implements ILegoModuleService {

    @Override
    public boolean checkAvailable() {
        return YogaLoaderTool.load();
    }

    @Override
    public LegoInstance ofBusiness(Context context, BusinessType businessType, String slotName) {
        return new SdkEngine(context, businessType, slotName);
    }
}
