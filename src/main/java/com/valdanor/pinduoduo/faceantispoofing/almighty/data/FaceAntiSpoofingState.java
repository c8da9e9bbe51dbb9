package com.valdanor.pinduoduo.faceantispoofing.almighty.data;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * 人脸动作或错误提醒
 */
@Retention(RetentionPolicy.SOURCE)
public @interface FaceAntiSpoofingState {
    /**
     * 活体检测通过
     */
    int OK = 0;

    /**
     * 图像中无人脸
     */
    int NO_FACE = 1;

    /**
     * 算法结果计算中
     */
    int WAITING = 2;

    /**
     * 颜色反馈成功
     */
    int COLOR_OK = 3;

    /**
     * 人脸太大
     */
    int FACE_LARGE = 4;

    /**
     * 人脸太小
     */
    int FACE_SMALL = 5;

    /**
     * 亮度异常
     */
    int BRIGHTNESS = 6;

    /**
     * 人脸角度偏大
     */
    int ANGLE_LARGE = 7;

    /**
     * 人脸有遮挡
     */
    int OCCLUSION = 8;

    /**
     * 多张人脸
     */
    int MULTI_FACE = 9;
}
