package com.valdanor.pinduoduo.faceantispoofing.almighty.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 动作类型
 */
@Retention(RetentionPolicy.SOURCE)
public @interface FaceAntiSpoofingType {
    /**
     * 检测人脸
     */
    int CHECK_FACE = 0;

    /**
     * 眨眼
     */
    int BLINK = 1;

    /**
     * 张嘴
     */
    int OPEN_MOUTH = 2;

    /**
     * 点头
     */
    int NOD = 3;

    /**
     * 摇头
     */
    int SHAKE = 4;

    /**
     * 静止
     */
    int STAY_STILL = 5;

    /**
     * 闪屏
     */
    int FLASH = 6;
}
