package com.valdanor.station.multi_packages.listener;

import android.widget.TextView;

import com.valdanor.station.multi_packages.entity.MultiPackagesItem;

import java.util.Map;

/**
 * 多包裹相关操作
 */
public interface PackageActions
{
    /**
     * 处理按钮动作
     *
     * @param result  包裹实体
     * @param result2 附加参数
     */
    void handleAction(MultiPackagesItem result, Map<String, Object> result2);

    /**
     * 绑定动作视图
     *
     * @param result 包裹实体
     * @param view   视图对象
     */
    void bindActionView(MultiPackagesItem result, TextView view);

    /**
     * 触发敏感数据查询
     *
     * @param item     包裹
     * @param scene    触发场景值
     * @param listener 回调监听对象
     */
    void requestSensitiveData(MultiPackagesItem item, int scene, SensitiveDataListener listener);

    /**
     * 预取敏感数据
     *
     * @param item     包裹
     * @param listener 回调
     */
    default void prefetchSensitiveData(MultiPackagesItem item, SensitiveDataListener listener)
    {
    }

    /**
     * 联系客户操作
     *
     * @param item 包裹
     */
    void contactCustomer(MultiPackagesItem item);

    /**
     * 打开派件
     *
     * @param item 包裹
     */
    void openDelivery(MultiPackagesItem item);
}
