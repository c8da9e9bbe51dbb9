package com.valdanor.pinduoduo.common.upload.interfaces;

import com.valdanor.pinduoduo.common.upload.entity.UploadResult;

/**
 * 上传结果信息接口
 */
public interface ResultProvider {
    /**
     * 返回上传结果信息
     *
     * @return 上传结果信息
     */
    UploadResult getResult();
}
