/*
 * Runs a single hardware barcode scanner and sends each decoded result to registered
 * BrivavioBarCodeListener objects as JSON. The constructor gets the scanner through reflection,
 * then on a pool thread broadcasts a terminate intent, installs a decode callback, registers a key
 * callback with ScanKeyService, opens the scanner and stores the open result in initState.
 * Key-down starts a scan only when both initState and mark are true, and key-up stops it whenever
 * initState is true. While mark is set, each decode saves the last image as a bmp file, gives
 * vibration and sound feedback, and dispatches a BarcodeBean. openScanner and stopScanner only
 * toggle mark, and releaseScanner tears everything down and clears the singleton.
 */
package com.brivavio.barcode_pdd;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Environment;
import android.util.Log;

import com.brivavio.barcode_pdd.bean.BarcodeBean;
import com.brivavio.barcode_pdd.util.ConvertUtils;
import xmg.mobilebase.json.GsonUtils;
import com.brivavio.barcode_pdd.util.SoundUtils;
import com.brivavio.barcode_pdd.util.VibrateUtils;
import com.brivavio.scankey.IKeyEventCallback;
import com.brivavio.scankey.ScanKeyService;
import com.brivavio.scanner.Scanner;
import com.brivavio.scanner.ScannerFactory;
import com.valdanor.pinduoduo.apm.common.utils.FileUtils;
import com.valdanor.pinduoduo.basekit.date.DateUtil;
import com.valdanor.pinduoduo.kv.KvStoreFactory;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class BrivavioBarcodeManager {
    /**
     * Serves as both the log tag and the task name passed to the thread pool.
     */
    private static final String TAG = "BrivavioBarcodeManager";
    /** The key-value store that keeps the scanner's settings (pick-list mode) across starts. */
    private static final String SETTINGS = "brivavio_barcode";
    /**
     * Set by getInstance and reset to null by the pool task in releaseScanner.
     */
    private static BrivavioBarcodeManager instance;
    /**
     * Static and overwritten on each construction; the decode callback uses it for vibration and
     * sound, and openScanner uses it for its broadcast.
     */
    private static Context mContext;
    /**
     * Null when the reflective lookup in getScanner throws.
     */
    private Scanner mScanner;

    // 控制开关，用来控制是否开始扫码
    private AtomicBoolean mark = new AtomicBoolean(false);
    // 用来标记是否可以使用
    private AtomicBoolean initState = new AtomicBoolean(false);
    // 按键按下时间戳
    public long onKeyDownTimestamp = 0L;

    /**
     * Each dispatch copies this Vector first, so a listener can add or remove listeners inside its
     * callback without disturbing the loop in progress.
     */
    private Vector listeners = new Vector();

    // 停止系统扫码服务
    private void stopScanService(Context context) {
        // Broadcasts the terminate action, then waits 200 ms before the scanner is configured; an
        // interrupt only prints the trace and cuts the wait short.
        Intent intent = new Intent();
        intent.setAction("com.android.scanner.TERMINATE");
        context.sendBroadcast(intent);
        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // 单例模式
    private BrivavioBarcodeManager(Context context) {
        BrivavioBarcodeManager.mContext = context;
        mScanner = BrivavioBarcodeManager.this.getScanner(BrivavioBarcodeManager.mContext);
        // All setup runs asynchronously, so getInstance returns before the scanner is open; until
        // this task sets initState, key presses neither start nor stop a scan.
        ThreadPool.getInstance().post(ThreadBiz.Tool, TAG, () -> {
            // 初始化
            stopScanService(mContext);
            mScanner.setDecodeInfoCallBack(decodeInfo -> {
                // Decodes that arrive while mark is false, before openScanner or after
                // stopScanner, are dropped with no image, feedback or callback.
                if (!mark.get()) {
                    return;
                }
                // Captured before the hand-off, so this decode time does not include queueing or
                // image writing.
                long end = System.currentTimeMillis();
                // The image write, feedback and dispatch run in a separate pool task, which keeps
                // the decode callback short; listeners therefore get onResult on a pool thread.
                ThreadPool.getInstance().execute(ThreadBiz.Tool, TAG, () -> {
                    byte[] imageBytes = mScanner.getLastImage();
                    String imgUrl = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "maicaimendianduan" + "/" + DateUtil.getCurrentTime("yyyy-MM-dd HH:mm:ss_SSS") + ".bmp";

                    // Only this write decides success; on failure the bean carries errorCode 1 and
                    // no result, so the decoded text is not delivered.
                    boolean isOk = FileUtils.writeBytesToFile(imageBytes, new File(imgUrl));
                    long imgSave = System.currentTimeMillis();
                    // 震动并播放提示音
                    VibrateUtils.vibrate(mContext, 100);
                    SoundUtils.getInstance(mContext).playInt(1);

                    // 获取坐标
                    Point[] barcodeBoundsInLastImage = mScanner.getBarcodeBoundsInLastImage();
                    // 封装结果
                    BarcodeBean barcodeBean = new BarcodeBean();
                    if (isOk) {
                        barcodeBean.errorMsg = "";
                        barcodeBean.errorCode = 0;
                        barcodeBean.success = true;

                        BarcodeBean.BarcodeDetailsBean barcodeDetailsBean = new BarcodeBean.BarcodeDetailsBean();
                        barcodeDetailsBean.code = decodeInfo.barcode;
                        barcodeDetailsBean.imageUrl = imgUrl;

                        BarcodeBean.LocationBean locationBean = new BarcodeBean.LocationBean();
                        // Indexes 0 to 3 are read as top-left, top-right, bottom-right and
                        // bottom-left, so the bounds array must hold at least four points.
                        locationBean.topLeft = ConvertUtils.pointToArray(barcodeBoundsInLastImage[0]);
                        locationBean.topRight = ConvertUtils.pointToArray(barcodeBoundsInLastImage[1]);
                        locationBean.bottomRight = ConvertUtils.pointToArray(barcodeBoundsInLastImage[2]);
                        locationBean.bottomLeft = ConvertUtils.pointToArray(barcodeBoundsInLastImage[3]);
                        barcodeDetailsBean.location = locationBean;

                        // Three epoch-millisecond stamps: last key-down, decode and image saved;
                        // for example {1000, 1180, 1230} means 180 ms from press to decode and 50
                        // ms more to save. The first entry is 0 if no key-down has happened yet.
                        barcodeDetailsBean.duration = new long[]{onKeyDownTimestamp, end, imgSave};

                        barcodeBean.result = barcodeDetailsBean;
                    } else {
                        barcodeBean.errorMsg = "获取图片失败";
                        barcodeBean.errorCode = 1;
                        barcodeBean.success = false;
                    }
                    Vector objects = new Vector(listeners);
                    // 解析为json
                    String json = GsonUtils.toJson(barcodeBean);
                    for (int i = 0; i < objects.size(); i++) {
                        ((BrivavioBarCodeListener) objects.get(i)).onResult(json);
                    }
                });
            });

            //向ScanKeyService中注册回调，如果要暂时注销监听，可以调用unregisterCallback()方法:
            ScanKeyService.getInstance().registerCallback(listener, "248,249,250");

            // If open fails, no parameters are set and initState stays false, so key events never
            // reach startScan or stopScan.
            boolean open = mScanner.open();
            if (open) {
                mScanner.setParams(311, 8);
                mScanner.setParams(412, 0x140);
                // 是否支持条码分单模式，1:开启，0:不开启
                if (KvStoreFactory.getKvStore(SETTINGS, false).contains("PickListMode")) {
                    int enable = KvStoreFactory.getKvStore(SETTINGS, false).getBoolean("PickListMode", false) == true ? 1 : 0;
                    mScanner.setParams(14, enable);
                }
            }

            initState.set(open);

            Log.i(TAG, "初始化状态：" + initState.get());
        });
    }

    // 单例模式获取
    public static BrivavioBarcodeManager getInstance(Context context) {
        // The outer check skips locking once the instance exists, and the inner check stops two
        // racing threads from both constructing it. After the first creation, the context argument
        // is ignored.
        if (instance == null) {
            synchronized (BrivavioBarcodeManager.class) {
                if (instance == null) {
                    instance = new BrivavioBarcodeManager(context);
                    // Reads the static context set by the constructor that just ran.
                    SoundUtils.getInstance(mContext);
                }
            }
        }
        return instance;
    }

    // 全局按键监听回调
    private IKeyEventCallback listener = new IKeyEventCallback.Stub() {
        @Override
        public void onKeyDown(int keyCode) {
            Log.i(TAG, "onKeyDown：" + keyCode);
            // Recorded before any other step, so it becomes the first duration entry of the next
            // decode.
            onKeyDownTimestamp = System.currentTimeMillis();
            Vector objects = new Vector(listeners);
            for (int i = 0; i < objects.size(); i++) {
                ((BrivavioBarCodeListener) objects.get(i)).onKeyEvent(keyCode, 0);
            }
            Log.i(TAG, "初始化状态：" + initState.get() + "标记状态：" + mark.get());
            // After stopScanner, key presses still reach the listeners but start no scan.
            if (initState.get() && mark.get()) {
                // startScan runs on the pool so this callback returns at once; its exceptions are
                // only logged.
                ThreadPool.getInstance().post(ThreadBiz.Tool, TAG, () -> {
                    try {
                        mScanner.startScan();
                    } catch (Exception ex) {
                        Log.i(TAG, "startScan：错误");
                    }
                });
            }
        }

        @Override
        public void onKeyUp(int keyCode) {
            Log.i(TAG, "onKeyUp：" + keyCode);
            Vector objects = new Vector(listeners);
            for (int i = 0; i < objects.size(); i++) {
                ((BrivavioBarCodeListener) objects.get(i)).onKeyEvent(keyCode, 1);
            }
            // The stop depends only on initState and not on mark, so a scan started before
            // stopScanner is still stopped on key-up.
            if (initState.get()) {
                ThreadPool.getInstance().post(ThreadBiz.Tool, TAG, () -> {
                    try {
                        mScanner.stopScan();
                    } catch (Exception ex) {
                        Log.i(TAG, "startScan：错误");
                    }
                });
            }
        }
    };

    // 通过反射获取扫码器，不停止扫码服务
    private Scanner getScanner(Context context) {
        try {
            // Calls a non-public static factory method, which is why null is passed as the
            // receiver; any reflective failure leads to the null return below.
            Method declaredMethod = ScannerFactory.class.getDeclaredMethod("getScannerNoStopService", Context.class);
            declaredMethod.setAccessible(true);
            return (Scanner) declaredMethod.invoke(null, context);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 打开扫码
    public void openScanner() {
        // Sends the terminate broadcast again on each call, without stopScanService's 200 ms wait,
        // and then arms mark.
        mContext.sendBroadcast(new Intent("com.android.scanner.TERMINATE"));
        mark.set(true);
        Log.i(TAG, "openScanner：");
    }

    // 停止扫码
    public void stopScanner() {
        // Only clears mark; the scanner stays open and the key callback stays registered, so a
        // later openScanner resumes delivery.
        mark.set(false);
        Log.i(TAG, "stopScanner：");
    }

    // 释放资源
    public void releaseScanner() {
        // Teardown is asynchronous, so the caller returns before the scanner is closed.
        ThreadPool.getInstance().post(ThreadBiz.Tool, TAG, () -> {
            // Clearing mark first drops any decode that arrives while close is running.
            stopScanner();
            ScanKeyService.getInstance().unregisterCallback(listener);

            try {
                mScanner.close();
            } catch (Exception e) {
                Log.e(TAG, "releaseScanner：close 错误", e);
            }
            // Cleared even when close() fails, as the key callback is already unregistered; the
            // next getInstance() then builds a fresh manager.
            instance = null;
            Log.i(TAG, "releaseScanner：");
        });
    }

    /**
     * 添加一个扫码结果监听
     *
     * @param listener 扫码结果监听
     * @return 监测添加是否成功
     */
    public Boolean addScanListener(BrivavioBarCodeListener listener) {
        // Vector.add always returns true, and duplicates are kept, so a listener added twice gets
        // each callback twice.
        return this.listeners.add(listener);
    }

    /**
     * 删除扫码结果监听
     *
     * @param listener 扫码结果监听
     * @return 是否移除成功
     */
    public Boolean removeScanListener(BrivavioBarCodeListener listener) {
        // Removes only the first matching entry and returns false if the listener was not present.
        return this.listeners.remove(listener);
    }

    /**
     * 清除所有扫码监听
     *
     * @return 是否清除成功
     */
    public Boolean clearScanListener() {
        // Always returns true because removeAllElements cannot fail.
        this.listeners.removeAllElements();
        return true;
    }

    /**
     * 开启/关闭分单模式
     *
     * @param enable true:开启，false:关闭
     */
    public void enablePickListMode(Boolean enable) {
        // Applies the setting at once and persists it, so the next construction reapplies it after
        // opening.
        mScanner.setParams(14, enable ? 1 : 0);
        KvStoreFactory.getKvStore(SETTINGS, false).putBoolean("PickListMode", (boolean) enable);
    }

    /**
     * 处理扫码坐标
     *
     * @param coordinateX 处理坐标值
     * @return 返回合理坐标值
     */
    private int processCoordinateX(int coordinateX) {
        if (coordinateX > 1279) {
            return 1279;
        }
        return Math.max(coordinateX, 0);
    }

    private int processCoordinateY(int coordinateY) {
        if (coordinateY > 719) {
            return 719;
        }
        return Math.max(coordinateY, 0);
    }
}
