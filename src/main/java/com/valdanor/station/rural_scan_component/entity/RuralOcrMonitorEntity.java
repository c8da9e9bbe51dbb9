/*
 * Collects the measurements of one OCR scan for monitoring: recognised and committed mobiles and
 * waybill codes, timings, image brightness, the picture list and free-form info strings. Most
 * fields are private, with getter/setter pairs named after the snake_case fields. The maps and a
 * few strings are public fields with no accessors. clear() resets a subset so one instance can be
 * reused across scans; the other fields keep their values until set again.
 */
package com.valdanor.station.rural_scan_component.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RuralOcrMonitorEntity {

    /**
     * Values meant for setType; the type field itself accepts any int.
     */
    public static final int TYPE_COMMIT = 100;

    public static final int TYPE_VIRTUAL_SCAN_IN = 101;

    public static final int TYPE_DELIVERY = 102;

    private ArrayList<String> ocr_mobile_list; // OCR结果
    private String commit_mobile; // 提交电话
    private long consume_time; // 耗时

    private String ocr_waybill_code; // OCR单号结果
    private String commit_waybill_code; // 提交单号

    /**
     * transient keeps the local path out of serialized form, unlike pic_list.
     */
    private transient String pic_file; // 上传文件路径
    private List<String> pic_list; // 实际上传的文件列表
    private int type; // 100: 提交 101: 虚拟入柜 102: 派件
    private String customer_extend_info;
    private String additional_info;
    private String extend_info;
    private String algorithm_info; // 算法结果
    private String recognition_id;
    private List<Long> duration; // 耗时
    private double pic_brightness_level; // 图片亮度
    private int brightness_adjust; // 亮度调节结果
    private int retake_image_type;
    private boolean recognise_mobile;
    private long press_keyboard_time;
    private long scan_callback_time;
    /**
     * Raw ArrayList with a setter but no getter.
     */
    private ArrayList items;
    private String action;
    private String algorithm_type;
    /**
     * Public maps with no accessors; clear() does not reset them.
     */
    public Map<String, Long> ocr_time_info;
    public Map<String, String> ocr_ext_info;
    public Map<String, Long> extra_info;
    private String send_org_code;
    public String operate_type;
    public String in_cabinet_org_code;
    public String old_mobile;

    /**
     * Resets the per-scan fields so the instance can be reused. It leaves untouched action,
     * algorithm_type, items, press_keyboard_time, scan_callback_time, the three maps,
     * operate_type, in_cabinet_org_code and old_mobile.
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
        // Set to true, whereas a new instance starts with false, so getRecognise_mobile differs
        // before and after the first clear().
        recognise_mobile = true;
        send_org_code = null;
    }

    public String getAction() {
        return action;
    }

    public String getAdditional_info() {
        return additional_info;
    }

    public String getAlgorithm_info() {
        return algorithm_info;
    }

    public String getAlgorithm_type() {
        return algorithm_type;
    }

    /**
     * The name says status, but it returns the brightness_adjust field.
     */
    public int getBright_adjust_status() {
        return brightness_adjust;
    }

    public String getCommit_mobile() {
        return commit_mobile;
    }

    public String getCommit_waybill_code() {
        return commit_waybill_code;
    }

    public long getConsume_time() {
        return consume_time;
    }

    public String getCustomer_extend_info() {
        return customer_extend_info;
    }

    public List<Long> getDuration() {
        return duration;
    }

    public String getExtend_info() {
        return extend_info;
    }

    public ArrayList<String> getOcr_mobile_list() {
        return ocr_mobile_list;
    }

    public String getOcr_waybill_code() {
        return ocr_waybill_code;
    }

    public double getPic_brightness_level() {
        return pic_brightness_level;
    }

    public String getPic_file() {
        return pic_file;
    }

    public List<String> getPic_list() {
        return pic_list;
    }

    public long getPress_keyboard_time() {
        return press_keyboard_time;
    }

    public boolean getRecognise_mobile() {
        return recognise_mobile;
    }

    public String getRecognition_id() {
        return recognition_id;
    }

    public int getRetake_image_type() {
        return retake_image_type;
    }

    public long getScan_callback_time() {
        return scan_callback_time;
    }

    /**
     * Returns send_org_code; the accessor name differs from the field name.
     */
    public String getSite_code() {
        return send_org_code;
    }

    public int getType() {
        return type;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setAdditional_info(String additional_info) {
        this.additional_info = additional_info;
    }

    public void setAlgorithm_info(String algorithm_info) {
        this.algorithm_info = algorithm_info;
    }

    public void setAlgorithm_type(String algorithm_type) {
        this.algorithm_type = algorithm_type;
    }

    /**
     * Writes the brightness_adjust field despite the status name.
     */
    public void setBright_adjust_status(int brightness_adjust) {
        this.brightness_adjust = brightness_adjust;
    }

    public void setCommit_mobile(String commit_mobile) {
        this.commit_mobile = commit_mobile;
    }

    public void setCommit_waybill_code(String commit_waybill_code) {
        this.commit_waybill_code = commit_waybill_code;
    }

    public void setConsume_time(long consume_time) {
        this.consume_time = consume_time;
    }

    public void setCustomer_extend_info(String customer_extend_info) {
        this.customer_extend_info = customer_extend_info;
    }

    public void setDuration(List<Long> duration) {
        this.duration = duration;
    }

    public void setExtend_info(String extend_info) {
        this.extend_info = extend_info;
    }

    /**
     * The only way to fill items; the list reference is stored as given.
     */
    public void setItems(ArrayList items) {
        this.items = items;
    }

    public void setOcr_mobile_list(ArrayList<String> ocr_mobile_list) {
        this.ocr_mobile_list = ocr_mobile_list;
    }

    public void setOcr_waybill_code(String ocr_waybill_code) {
        this.ocr_waybill_code = ocr_waybill_code;
    }

    public void setPic_brightness_level(double pic_brightness_level) {
        this.pic_brightness_level = pic_brightness_level;
    }

    /**
     * The path stored here is not added to pic_list; that list is set separately through
     * setPic_list.
     */
    public void setPic_file(String pic_file) {
        this.pic_file = pic_file;
    }

    public void setPic_list(List<String> pic_list) {
        this.pic_list = pic_list;
    }

    public void setPress_keyboard_time(long press_keyboard_time) {
        this.press_keyboard_time = press_keyboard_time;
    }

    public void setRecognise_mobile(boolean recognise_mobile) {
        this.recognise_mobile = recognise_mobile;
    }

    public void setRecognition_id(String recognition_id) {
        this.recognition_id = recognition_id;
    }

    public void setRetake_image_type(int retake_image_type) {
        this.retake_image_type = retake_image_type;
    }

    public void setScan_callback_time(long scan_callback_time) {
        this.scan_callback_time = scan_callback_time;
    }

    /**
     * Stores into send_org_code, which clear() sets back to null.
     */
    public void setSite_code(String send_org_code) {
        this.send_org_code = send_org_code;
    }

    /**
     * Stored as given; nothing checks it against the TYPE_ constants.
     */
    public void setType(int type) {
        this.type = type;
    }
}
