/*
 * Wraps the multi-package query reply; the result array maps to packages, and getPackages returns
 * a new empty list instead of null.
 */
package com.valdanor.station.multi_packages.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.station.entity.StationBaseHttpEntity;

import java.util.ArrayList;
import java.util.List;

/**
 * 多包裹列表网络查询实体
 */
public class MultiPackagesResponse extends StationBaseHttpEntity
{
    @SerializedName("result")
    private List<MultiPackagesItem> packages;

    /**
     * 多包列表
     */
    public List<MultiPackagesItem> getPackages()
    {
        return packages == null ? new ArrayList<>() : packages;
    }
}
