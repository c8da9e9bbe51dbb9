package com.valdanor.pdd_av_foundation.pddplayerkit.datasource;

/**
 * 类型化数据源
 * 扩展 DataSource 类，设置 URL 时将 URL 类型标记为 1
 */
public class TypedDataSource extends DataSource {
    /**
     * 构造函数
     * @param url URL
     */
    public TypedDataSource(String url) {
        super(url);
    }

    /**
     * 设置 URL
     * @param url URL
     */
    @Override
    public void setUrl(String url) {
        super.setUrl(url);
        // Runs after super.setUrl, so every URL change marks the type as 1, including the one made
        // through the constructor.
        urlType = 1;
    }
}
