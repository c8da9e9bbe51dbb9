/*
 * Holds the resolved camera options for one camera key and request type. It applies defaults
 * first, then overrides from CameraOptConfig, then remote values from CameraExpConfig, so remote
 * experiment values win. The table is rebuilt only when a setter changes the key or type to a new
 * valid value while the other is also valid. One ReentrantLock guards the maps and both fields;
 * the setters and getIntOption take it, and refresh runs while a setter holds it.
 */
package com.valdanor.pdd_av_foundation.androidcamera.config;

import android.text.TextUtils;

import com.valdanor.pdd_av_foundation.androidcamera.config.CameraExpConfig.DeviceRequest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 根据相机入参获取对应结果参数
 *
 */
public class CameraOptTable {

    /**
     * 整数参数
     */
    private HashMap<String, Integer> opts = new HashMap<String, Integer>();
    /**
     * 字符串参数
     */
    private HashMap<String, String> flagOpts = new HashMap<String, String>();
    private String cameraKey;

    private int requestType;

    private ReentrantLock lock = new ReentrantLock();

    /**
     * Defaults are filled at construction, so getIntOption returns them before any key or type is
     * set.
     */
    public CameraOptTable() {
        lock.lock();
        initDefaults();
        lock.unlock();;
    }

    private void initDefaults() {
        // 帧适配版本
        NullSafeOps.safeHashMapPut(opts,"opt_frame_adapter_version", 1);
        // 是否开启预加载能力
        // - 0-不开启
        // - 1-开启
        NullSafeOps.safeHashMapPut(opts,"opt_preload", 0);
        // 是否开启安全Open相机能力
        // - 1-开启
        // - 0-不开启
        NullSafeOps.safeHashMapPut(opts,"opt_safe_open", 1);
        // 是否开启Api2 OnError回调时采取的重试机制
        NullSafeOps.safeHashMapPut(opts,"opt_camera2_error_retry", 1);
        // 是否开启图像质量检测功能
        NullSafeOps.safeHashMapPut(opts,"opt_img_quality_detect", 0);
        // 是否开启PSNR判断能力
        NullSafeOps.safeHashMapPut(opts,"opt_open_psnr", 0);
        // 是否使用HEVC编码处理
        NullSafeOps.safeHashMapPut(opts,"opt_open_hevc", 0);
        // 是否使用1080P摄像头参数获取
        NullSafeOps.safeHashMapPut(opts,"opt_open_1080", 0);

        // 是否使用新的录制流程
        NullSafeOps.safeHashMapPut(opts,"opt_use_new_record", 0);
    }

    private boolean isValidType(int type) {
        return type == 1 || type == 2;
    }

    /**
     * cameraKey 与 requestType 均有效时，按当前设备套用优化配置和远程实验配置
     */
    private void refresh() {
        // requestType starts at 0, so setting only the camera key stores it without building the
        // table.
        if (!(!TextUtils.isEmpty(cameraKey) && isValidType(requestType))) {
            return;
        }
        // Clearing first stops overrides from the previous key or type from surviving into the new
        // table.
        opts.clear();
        flagOpts.clear();
        initDefaults();
        DeviceRequest deviceRequest = new DeviceRequest(cameraKey, requestType);
        CameraOptConfig optConfig = CameraDynamicConfigManager.getInstance().getOptConfig();
        // Either config may be absent, and its step is then skipped.
        if (optConfig != null) {
            optConfig.applyRequest(deviceRequest, opts, flagOpts);
        }
        CameraExpConfig expConfig = CameraDynamicConfigManager.getInstance().getExpConfig();
        if (expConfig != null) {
            expConfig.applyRemoteConfig(deviceRequest, opts, flagOpts);
        }
    }

    /**
     * 获取整数参数
     * @param key 参数Key
     * @param defVal 默认值
     * @return 参数值
     */
    public int getIntOption(String key, int defVal) {
        lock.lock();
        int rsl = defVal;
        // Only the integer map is consulted; a missing key gives defVal.
        if (opts.containsKey(key)) {
            rsl = UnboxGuard.safeIntValue((Integer) NullSafeOps.safeHashMapGet(opts, key));
        }
        lock.unlock();
        return rsl;
    }

    /**
     * 设置唯一Key用来处理内部规则
     * @param cameraKey 唯一Key
     */
    public void setCameraKey(String cameraKey) {
        lock.lock();
        // An empty key is stored without a refresh, so the old options stay. Setting "a", then "",
        // then "a" refreshes again on the last call, because "a" differs from "".
        if (TextUtils.isEmpty(cameraKey)) {
            this.cameraKey = cameraKey;
            lock.unlock();
            return;
        }
        if (NullSafeOps.safeStringEquals(cameraKey, this.cameraKey)) {
            lock.unlock();
            return;
        }
        this.cameraKey = cameraKey;
        refresh();
        lock.unlock();
    }

    /**
     * 设置当前请求客户端类型
     * @param requestType 类型
     */
    public void setRequestType(int requestType) {
        lock.lock();
        // An invalid type is stored without a refresh; the next valid type then always differs and
        // triggers one.
        if (!isValidType(requestType)) {
            this.requestType = requestType;
            lock.unlock();
            return;
        }
        if (this.requestType == requestType) {
            lock.unlock();
            return;
        }
        this.requestType = requestType;
        refresh();
        lock.unlock();
    }

}
