package com.valdanor.station.base;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import java.util.Map;

/**
 * 设置数据接口
 */
public interface DialogConfigLoader {
    /**
     * 请求数据
     *
     * @param url
     */
    void requestDialogConfig(String url);

    /**
     * 设置数据
     *  @param fragment
     * @param activity
     * @param fm        fragment管理器
     * @param data      数据
     * @param hidden
     */
    void setData(Fragment fragment, FragmentActivity activity, FragmentManager fm, Map<String, String> data, boolean hidden);
}
