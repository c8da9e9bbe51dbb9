/*
 * Plain holder for a data version, a file path and a secret key; Gson writes and reads the three
 * fields under the JSON names a, b and c.
 */
package com.valdanor.pinduoduo.arch.config.internal.local;

import com.google.gson.annotations.SerializedName;

/**
 * @desc: 保存在本地的数据
 */
public class LocalInfo {
    // 版本号
    @SerializedName("a")
    public String version;
    // 文件路径（文件名是随机生成的）
    @SerializedName("b")
    public String filePathName;
    // 秘钥
    @SerializedName("c")
    public String secretKey;

    public LocalInfo(String version,String filePathName, String secretKey) {
        this.version = version;
        this.filePathName = filePathName;
        this.secretKey = secretKey;
    }
}
