/*
 * Gson-mapped per-image quality data. Occlusion, brightness and angle each arrive as an integer
 * flag list paired with a nested float list, alongside a list of flash images. Nothing here checks
 * that paired lists have matching lengths.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.entity;

import com.google.gson.annotations.SerializedName;
import com.valdanor.pinduoduo.faceantispoofing.data.FlashImage;

import java.io.Serializable;
import java.util.List;

public class ImageInfo implements Serializable {

    @SerializedName("is_occlusion_unqualified")
    public List<Integer> unqualifiedOcclusionList;

    @SerializedName("liveness_pics_occlusion_prob_list")
    public List<List<Float>> occlusionList;

    @SerializedName("is_brightness_unqualified")
    public List<Integer> unqualifiedBrightnessList;

    @SerializedName("liveness_pics_brightness_list")
    public List<List<Float>> brightnessList;

    @SerializedName("is_angle_unqualified")
    public List<Integer> unqualifiedAngleList;

    @SerializedName("liveness_pics_angle_list")
    public List<List<Float>> angleList;

    @SerializedName("flash_image_list")
    public List<FlashImage> flashImageList;

}
