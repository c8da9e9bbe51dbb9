/*
 * A public-field record of a phone-number OCR recognition and its commit, holding the same data as
 * OcrMonitorEntity but without accessors; clear() resets the per-capture values so the object can
 * be reused.
 */
package com.valdanor.station.biztools;

import java.util.ArrayList;
import java.util.List;

public class PhoneOcrMonitorEntity {


    /**
     * The initializer and clear() both set type to 0, not this value, so callers assign it
     * themselves.
     */
    public static final int TYPE_PHONE_COMMIT = 6;

    public ArrayList items;

    public List<Long> duration; //总流程事件分布
    public double pic_brightness_level;//图片亮度值
    public int brightness_adjust;
    public String recognition_id;//算法识别返回 id
    public String ocr_waybill_code;//识别快递单号
    public String algorithm_info; //图片算法 json 串
    public String algorithm_type; //算法类型
    public String customer_extend_info; //扩展信息
    public String additional_info;
    public String extend_info;

    // region
    public int inbound_entry;
    public String commit_mobile;
    public long consume_time; //总耗时
    public String commit_waybill_code; //提交的单号


    // endregion
    public PhoneOcrMonitorEntity mobile_recognize_ocr_save;

    public String ocr_ext_info;

    /**
     * Marked transient, so Java serialization skips it.
     */
    public transient String pic_file;

    //拍照重拍
    public int retake_image_type;
    //每个节点的耗时
    public String ocr_time_info;
    public List<String> pic_list;
    public long press_keyboard_time;
    public long scan_callback_time;
    public ArrayList<String> ocr_mobile_list;

    public int type = 0;


    /**
     * Leaves items, algorithm_type, inbound_entry, ocr_ext_info, ocr_time_info,
     * mobile_recognize_ocr_save, press_keyboard_time and scan_callback_time unchanged.
     */
    public void clear() {
        ocr_mobile_list = null;
        commit_mobile = null;
        consume_time = 0;
        ocr_waybill_code = null;
        commit_waybill_code = null;
        pic_file = null;
        pic_list = null;
        type = 0;
        customer_extend_info = null;
        additional_info = null;
        extend_info = null;
        algorithm_info = null;
        recognition_id = null;
        duration = null;
        pic_brightness_level = 0;
        brightness_adjust = 0;
        retake_image_type = 0;
    }

}
