/*
 * Wraps ScanTool in a lazily created singleton that connects the scanner once and sets native
 * image saving to a fixed folder on external storage. It passes each save result on as text. Scan
 * start, stop and power changes do not go through the native link. They are sent as broadcasts,
 * which need a context from setContext or init. An AtomicBoolean pairs init with destroy so each
 * body runs once per cycle. A Handler holds the wrapper weakly and turns native reports into
 * follow-up requests.
 */
package com.newland.pdalibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 简化版的命令操作，用于实现扫描、回调等操作
 */
public class ScanToolWrapper implements IntentDef.OnImageSaveCallback {
    private static boolean DEBUG = true;
    private static final String TAG = "ScanToolWrapper";
    /**
     * The value 1 cannot clash with the JNI_CMD codes in the same switch, which start at 0x0201.
     */
    private static final int MSG_GET_SENSOR_INFO = 1;
    private AtomicBoolean mInitFlag = new AtomicBoolean(false);
    private ScanTool mScanTool;
    private IImageSaveCallback mCallback;
    private Context mContext;
    private String dirPath;
    /**
     * The Handler is built with the wrapper on the thread that first calls getInstance, so that
     * thread needs a Looper.
     */
    private ScanHandler mHandler = new ScanHandler(new WeakReference<>(this));

    private ScanToolWrapper() {
        // ScanTool gets a null context, and this class keeps its own.
        mScanTool = new ScanTool(null);
        mScanTool.setHandler(mHandler);
        mScanTool.setOnImageSaveCallback(this);
        mScanTool.getMnetcore().JNI_SetOnlySaveSuccess(1);
        dirPath = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "DemoScanPictures";
        // The native save settings are applied here at construction, before init connects.
        mScanTool.getMnetcore().JNI_SaveBmpPath(dirPath, true);
    }

    /**
     * 单例，内部类实现
     */
    public static ScanToolWrapper getInstance() {
        // The holder class loads on the first call, which creates the wrapper and loads the native
        // library then. JVM class initialization makes this creation happen once even across
        // threads.
        return SingletonClassInstance.instance;
    }

    private static class SingletonClassInstance {
        private static final ScanToolWrapper instance = new ScanToolWrapper();
    }

    public ScanToolWrapper setCallback(IImageSaveCallback callback) {
        this.mCallback = callback;
        // Returns the singleton so calls can be chained.
        return SingletonClassInstance.instance;
    }

    public void setContext(Context context) {
        this.mContext = context;
    }

    /**
     * 初始化
     */
    public void init(Context context) {
        // Only the first call after construction or after destroy passes. Later calls leave
        // mContext as it is.
        if (mInitFlag.compareAndSet(false, true)) {
            mContext = context;
            // The value of SCAN_TYPE_2D, which is 2, is passed as the format argument.
            mScanTool.Connect(1280, 720, IntentDef.SCAN_TYPE.SCAN_TYPE_2D);
            // Asks for sensor info again 200 ms later, on top of the request Connect already sent,
            // unless the connect failed.
            if (mScanTool.IsConnect()) mHandler.sendEmptyMessageDelayed(MSG_GET_SENSOR_INFO, 200);

            //创建扫描工具文件夹
            try {
                // The result of mkdirs is not checked and exceptions are dropped, so init goes on
                // either way.
                File dir = new File(dirPath);
                if (!dir.exists() || !dir.isDirectory()) {
                    dir.mkdirs();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 获取到模组的状态信息
     */
    void getSensorInfo() {
        mScanTool.GetSenorInfo();
    }

    /**
     * 扫描
     */
    public void startScan() {
        // With no context, neither the stop nor the trigger broadcast is sent.
        stopScan();
        if (mContext != null) {
            Intent intent = new Intent("elmeno.action.SCANNER_TRIG");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 停止扫码
     */
    public void stopScan() {
        if (mContext != null) {
            Intent intent = new Intent("elmeno.action.STOP_SCAN");
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 开启模组
     */
    public void enableScan() {
        // Power on and power off share one action and differ only in EXTRA_SCAN_POWER, which is 1
        // or 0.
        if (mContext != null) {
            Intent intent = new Intent("ACTION_BAR_SCANCFG");
            intent.putExtra("EXTRA_SCAN_POWER", 1);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 关闭模组
     */
    public void disableScan() {
        if (mContext != null) {
            Intent intent = new Intent("ACTION_BAR_SCANCFG");
            intent.putExtra("EXTRA_SCAN_POWER", 0);
            mContext.sendBroadcast(intent);
        }
    }

    /**
     * 销毁方法
     */
    public void destroy() {
        // Runs only after init has passed, and resetting the flag lets a later init connect again.
        if (mInitFlag.compareAndSet(true, false)) {
            try {
                if (mScanTool.IsConnect()) {
                    mScanTool.Disconnect();
                }
            } catch (Exception e) {
            }

            // With the handler cleared, ScanTool's reports no longer reach this class.
            mScanTool.setHandler(null);
            mScanTool.setOnImageSaveCallback(null);
        }
    }

    @Override
    public void onImageSave(String path, byte[] data) {
        // The first 128 bytes are skipped and the rest is decoded as UTF-8. For 200 bytes,
        // errorInfo holds the last 72. With null data or 128 bytes or fewer, nothing is reported.
        if (data != null && data.length > 128) {
            String errorInfo = new String(data, 128, data.length - 128, StandardCharsets.UTF_8);
            if (mCallback != null) {
                mCallback.onImageSave(path, errorInfo);
            }
        }
    }

    public interface IImageSaveCallback {
        void onImageSave(String path, String errorInfo);
    }

    private static class ScanHandler extends Handler {

        private WeakReference<ScanToolWrapper> mReference;

        public ScanHandler(WeakReference<ScanToolWrapper> reference) {
            mReference = reference;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages are dropped once the weakly held wrapper is gone.
            if (mReference == null || mReference.get() == null) {
                return;
            }

            switch (msg.what) {
                case IntentDef.JNI_CMD.CMD_JNI_GetInfo:
                    if (DEBUG) {
                        Log.d(TAG, "ScanTool init success");
                    }
                    break;

                // init posts this message 200 ms after connecting to send GetInfo again. The reply
                // returns as CMD_JNI_GetInfo and is only logged.
                case MSG_GET_SENSOR_INFO:
                    mReference.get().getSensorInfo();
                    break;
            }
        }
    }
}
