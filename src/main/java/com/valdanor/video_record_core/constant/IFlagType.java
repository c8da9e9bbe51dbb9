package com.valdanor.video_record_core.constant;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 标志值的类型
 */
@Retention(RetentionPolicy.SOURCE)
public @interface IFlagType {

    /**
     * 是否镜像
     */
    int BOOL_IS_MIRROR = 0x01;
}
