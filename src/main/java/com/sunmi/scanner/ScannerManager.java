/*
 * Binds to a scanner service and passes it decode callbacks keyed by caller strings. init stores
 * the connection callback, keeps an application context and binds once, or reports enabled
 * straight away if already bound. registerDataCallback and unregisterDataCallback only reach the
 * service once it is connected, and each wraps the key in a JSON string with the control flag and
 * SDK version fields. Registered keys are tracked in keyList so deInit can unregister them all
 * before unbinding and clearing state. On disconnect the service reference is dropped, onDisable
 * fires and a rebind is attempted.
 */
package com.sunmi.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 扫码模块管理
 * */
public class ScannerManager {

    private IScanInterface mService;
    private ScannerCallback callback;

    private Context mCtx;
    /**
     * Defaults to 1 until init overwrites it; getJsonKey reads it on every call, so a change
     * affects only later register and unregister calls.
     */
    private int sdkControl = 1;
    private final List<String> keyList = new ArrayList<>();

    private ScannerManager(){}

    private enum SingletonEnum {
        SINGLETON;

        private final ScannerManager instance = new ScannerManager();

        private ScannerManager getInstance() {
            return instance;
        }
    }

    public static ScannerManager getInstance() {
        return SingletonEnum.SINGLETON.getInstance();
    }

    /**
     * 初始化配置
     * @param context 上下文
     * @param control SDK 控制标志, 写入 sdk_control
     * @param callback scanner service 连接状态回调
     */
    public void init(Context context, final int control, ScannerCallback callback) {
        this.callback = callback;
        sdkControl = control;
        // Only the first context is kept, as its application context, so later init calls never
        // replace the one used for binding and unbinding.
        if (mCtx == null) {
            mCtx = context.getApplicationContext();
        }
        if (mService == null) {
            connect();
        } else if (this.callback != null) {
            this.callback.onEnable();
        }
    }

    public void deInit() {
        if (mCtx != null) {
            // 遍历副本, unregisterDataCallback 会修改 keyList
            for (String key : new ArrayList<>(keyList)) {
                unregisterDataCallback(key);
            }
            // Drops any keys the loop could not remove, such as when a remote call threw.
            keyList.clear();
            mCtx.unbindService(conn);
            callback = null;
            mService = null;
            mCtx = null;
        }
    }

    /**
     * 注册数据回调
     * @param key 关键字
     * @param dataCall 数据回调
     */
    public boolean registerDataCallback(String key, IDataCall dataCall) {
        // Returns true whenever the service is bound and the key is non-empty, even if the remote
        // call threw; otherwise returns false and the key is not tracked.
        if (mService != null && !TextUtils.isEmpty(key)) {
            try {
                mService.registerDecodeCallback(getJsonKey(key), dataCall);
                // Keeps keyList free of duplicates when the same key is registered twice.
                if (!keyList.contains(key)) {
                    keyList.add(key);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return true;

        }
        return false;
    }

    /**
     * 反注册数据回调
     * @param key 关键字
     */
    public boolean unregisterDataCallback(String key) {
        if (mService != null && !TextUtils.isEmpty(key)) {
            try {
                mService.unregisterDecodeCallback(getJsonKey(key));
                keyList.remove(key);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            return true;
        }
        return false;
    }

    /**
     *  key{
     *   key: 注册关键字, 用于反注册
     *   sdk_control: SDK 控制标志
     *   sdk_ver_name: 扫码SDK 版本
     *   sdk_ver_code: 扫码SDK 内部代码版本
     * }
     * */
    private String getJsonKey(String key) {
        // Example: key "pos" with control 1 gives
        // {"key":"pos","sdk_control":"1","sdk_ver_name":"1.1.0","sdk_ver_code":"3"}.
        return "{\"key\":\"" + key + "\""
                + ",\"sdk_control\":\"" + sdkControl + "\""
                + ",\"sdk_ver_name\":\"" + "1.1.0" + "\""
                + ",\"sdk_ver_code\":\"" + "3" + "\""
                + "}";
    }

    private void connect() {
        if (mCtx != null) {
            Intent intent = new Intent("com.sunmi.scanner.IScanInterface");
            // Setting the package makes this action intent explicit, which bindService requires.
            intent.setPackage("com.sunmi.scanner");
            mCtx.bindService(intent, conn, Context.BIND_AUTO_CREATE);
        }
    }

    private final ServiceConnection conn = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {
            mService = IScanInterface.Stub.asInterface(service);
            if (callback != null) {
                callback.onEnable();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            mService = null;
            if (callback != null) {
                callback.onDisable();
            }
            // Rebinds right after reporting disable; keyList still holds the old keys, but nothing
            // here registers them again with the new binding.
            connect();
        }
    };

    public interface ScannerCallback {
        void onEnable();
        void onDisable();
    }

}
