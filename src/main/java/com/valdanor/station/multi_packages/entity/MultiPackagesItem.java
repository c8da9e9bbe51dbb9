/*
 * Holds one package row as mapped by Gson from the multi-package result. The transient plain-text
 * mobile and name are skipped by Gson and filled in later by reveal requests. The adapter reads
 * showSensitiveData and sets it, so the state lives on the item itself.
 */
package com.valdanor.station.multi_packages.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.BasePackageEntity;

import java.util.List;

public class MultiPackagesItem
{
    /**
     * 包裹ID
     */
    @SerializedName("package_id")
    public String id;

    /**
     * 手机号
     */
    @SerializedName("mobile")
    public String mobile;

    /**
     * 手机号明文
     */
    public transient String mobileOpen;

    /**
     * 客户姓名
     */
    @SerializedName("customer_name")
    public String customerName;

    /**
     * 姓名明文
     */
    public transient String customerNameOpen;

    /**
     * 包裹数量
     */
    @SerializedName("package_count")
    public int packageCount;

    /**
     * 站点单号
     */
    @SerializedName("site_order_sn")
    public String siteOrderSn;

    /**
     * 敏感数据是否展示
     */
    public boolean showSensitiveData = false;
    /**
     * 是否获取过敏感数据
     */
    public boolean haveGetSensitiveData = false;

    /**
     * 按钮列表
     */
    private List<BasePackageEntity.BtnEntity> btn_list;

    /**
     * Returns null when the response had no button list; the adapter checks for that before
     * looping.
     */
    public List<BasePackageEntity.BtnEntity> getBtn_list()
    {
        return btn_list;
    }

    public void setBtn_list(List<BasePackageEntity.BtnEntity> btn_list)
    {
        this.btn_list = btn_list;
    }
}
