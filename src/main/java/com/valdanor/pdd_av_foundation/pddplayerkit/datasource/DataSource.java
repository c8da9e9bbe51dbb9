package com.valdanor.pdd_av_foundation.pddplayerkit.datasource;

import android.text.TextUtils;

import com.valdanor.pdd_av_fundation.pddplayer.source.MediaSource;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.Serializable;
import java.util.List;

/**
 * 数据源类
 * 继承自 MediaSource，提供播放器数据源功能
 */
public class DataSource extends MediaSource implements Serializable {
    private List<DataSource> children;

    /**
     * 构造函数
     */
    public DataSource() {}

    /**
     * 构造函数
     * @param url URL
     */
    public DataSource(String url) {
        // setUrl is overridable, so a subclass's version runs here before that subclass's own
        // constructor body.
        setUrl(url);
    }

    /**
     * 设置子数据源列表
     * @param children 子数据源列表
     */
    public void setChildren(List<DataSource> children) {
        this.children = children;
    }

    /**
     * 获取子数据源列表
     * @return 子数据源列表
     */
    public List<DataSource> getChildren() {
        return this.children;
    }

    /**
     * 判断是否相等
     * @param obj 比较对象
     * @return 是否相等
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof DataSource)) {
            return false;
        }

        // Equality compares only the origin URL. Children, uri and extra are ignored.
        return TextUtils.equals(getOriginUrl(),((DataSource) obj).getOriginUrl());
    }

    /**
     * 获取哈希码
     * @return 哈希码
     */
    @Override
    public int hashCode() {
        // Hashes the origin URL when it is non-empty. Otherwise it returns 0.
        String originUrl = getOriginUrl();
        if (!TextUtils.isEmpty(originUrl)) {
            return NullSafeOps.safeStringHashCode(originUrl);
        }
        return 0;
    }

    /**
     * 转换为字符串
     * @return 字符串
     */
    @Override
    public String toString() {
        return "DataSource{" +
                ", url='" + getUrl() + '\'' +
                ", originUrl " + getOriginUrl() + '\'' +
                ", uri=" + uri +
                ", extra=" + extra +
                '}';
    }
}
