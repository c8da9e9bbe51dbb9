/*
 * A mutable record of one OCR recognition and what was finally committed: recognized and submitted
 * waybill codes and phone numbers, algorithm output, brightness data, pictures and timings. Most
 * fields are private behind getter/setter pairs, while a few are public fields with no accessors.
 * clear() resets the per-capture fields so the same object can be reused. It leaves items,
 * algorithm_type, mobile_recognize_ocr_save, ocr_ext_info, inbound_entry, ocr_time_info,
 * press_keyboard_time and scan_callback_time untouched.
 */
package com.valdanor.station.biztools;

import java.util.ArrayList;
import java.util.List;

public class OcrMonitorEntity {


    /**
     * The value clear() writes into type; it equals an int field's default, so a new or cleared
     * record reads as TYPE_COMMIT.
     */
    public static final int TYPE_COMMIT = 0;
    /**
     * Raw ArrayList with a setter but no getter; clear() does not reset it.
     */
    private ArrayList items;

    private List<Long> duration; //总流程事件分布
    private double pic_brightness_level;//图片亮度值
    /**
     * Read and written through getBright_adjust_status and setBright_adjust_status, whose names
     * differ from the field name.
     */
    private int brightness_adjust;
    private String recognition_id;//算法识别返回 id
    private String ocr_waybill_code;//识别快递单号
    private String algorithm_info; //图片算法 json 串
    private String algorithm_type; //算法类型
    private String customer_extend_info; //扩展信息
    private String additional_info;
    private String extend_info;

    // region
    public PhoneOcrMonitorEntity mobile_recognize_ocr_save;
    /**
     * Like mobile_recognize_ocr_save, inbound_entry and ocr_time_info, this is a public field with
     * no accessors; callers assign it directly and clear() leaves it as it is.
     */
    public String ocr_ext_info;
    private String commit_waybill_code; //提交的单号
    public int inbound_entry;
    private String commit_mobile;
    private int retake_image_type; //拍照重拍
    public String ocr_time_info; //每个节点的耗时
    private long consume_time; //总耗时
    private long press_keyboard_time;
    private long scan_callback_time;
    /**
     * Marked transient, so Java serialization skips it and it lives only on the in-memory object.
     */
    private transient String pic_file;
    private List<String> pic_list;
    private int type;
    private ArrayList<String> ocr_mobile_list;

    // endregion

    public void clear() {
        // Resets capture fields to null or zero and type back to TYPE_COMMIT; press_keyboard_time
        // and scan_callback_time keep their values, so a reused record must have them set again
        // for each capture.
        ocr_mobile_list = null;
        commit_mobile = null;
        consume_time = 0;
        ocr_waybill_code = null;
        commit_waybill_code = null;
        pic_file = null;
        pic_list = null;
        type = TYPE_COMMIT;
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

    public String getAdditional_info() {
        return additional_info;
    }

    public void setAdditional_info(String additional_info) {
        this.additional_info = additional_info;
    }

    public String getAlgorithm_info() {
        return algorithm_info;
    }

    public void setAlgorithm_info(String algorithm_info) {
        this.algorithm_info = algorithm_info;
    }

    public String getAlgorithm_type() {
        return algorithm_type;
    }

    public void setAlgorithm_type(String algorithm_type) {
        this.algorithm_type = algorithm_type;
    }

    /**
     * Returns brightness_adjust, which clear() sets to 0.
     */
    public int getBright_adjust_status() {
        return brightness_adjust;
    }

    public void setBright_adjust_status(int brightness_adjust) {
        this.brightness_adjust = brightness_adjust;
    }

    public String getCommit_mobile() {
        return commit_mobile;
    }

    public void setCommit_mobile(String commit_mobile) {
        this.commit_mobile = commit_mobile;
    }

    public String getCommit_waybill_code() {
        return commit_waybill_code;
    }

    public void setCommit_waybill_code(String commit_waybill_code) {
        this.commit_waybill_code = commit_waybill_code;
    }

    public long getConsume_time() {
        return consume_time;
    }

    public void setConsume_time(long consume_time) {
        this.consume_time = consume_time;
    }

    public String getCustomer_extend_info() {
        return customer_extend_info;
    }

    public void setCustomer_extend_info(String customer_extend_info) {
        this.customer_extend_info = customer_extend_info;
    }

    public List<Long> getDuration() {
        return duration;
    }

    public void setDuration(List<Long> duration) {
        this.duration = duration;
    }

    public String getExtend_info() {
        return extend_info;
    }

    public void setExtend_info(String extend_info) {
        this.extend_info = extend_info;
    }

    /**
     * Stores the caller's list itself, so later changes to that list show through this record.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    public ArrayList<String> getOcr_mobile_list() {
        return ocr_mobile_list;
    }

    public void setOcr_mobile_list(ArrayList<String> ocr_mobile_list) {
        this.ocr_mobile_list = ocr_mobile_list;
    }

    public String getOcr_waybill_code() {
        return ocr_waybill_code;
    }

    public void setOcr_waybill_code(String ocr_waybill_code) {
        this.ocr_waybill_code = ocr_waybill_code;
    }

    public double getPic_brightness_level() {
        return pic_brightness_level;
    }

    public void setPic_brightness_level(double pic_brightness_level) {
        this.pic_brightness_level = pic_brightness_level;
    }


    public String getPic_file() {
        return pic_file;
    }

    public void setPic_file(String pic_file) {
        this.pic_file = pic_file;
    }

    public List<String> getPic_list() {
        return pic_list;
    }

    public void setPic_list(List<String> pic_list) {
        this.pic_list = pic_list;
    }

    public long getPress_keyboard_time() {
        return press_keyboard_time;
    }

    public void setPress_keyboard_time(long press_keyboard_time) {
        this.press_keyboard_time = press_keyboard_time;
    }

    public String getRecognition_id() {
        return recognition_id;
    }

    public void setRecognition_id(String recognition_id) {
        this.recognition_id = recognition_id;
    }

    public int getRetake_image_type() {
        return retake_image_type;
    }

    public void setRetake_image_type(int retake_image_type) {
        this.retake_image_type = retake_image_type;
    }

    public long getScan_callback_time() {
        return scan_callback_time;
    }

    public void setScan_callback_time(long scan_callback_time) {
        this.scan_callback_time = scan_callback_time;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }


}
