package com.valdanor.station.multi_packages.listener;

import com.valdanor.station.multi_packages.entity.MultiPackagesItem;

/**
 * 敏感数据回调接口
 */
public interface SensitiveDataListener
{
    /**
     * 获取敏感数据
     *
     * @param result 查询结果
     */
    void getSensitiveData(MultiPackagesItem result);
}
