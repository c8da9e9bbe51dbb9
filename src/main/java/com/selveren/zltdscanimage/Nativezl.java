/*
 * Loads the zltdimage_jni library and bridges Java to it. Instance methods forward commands,
 * upgrades and the preview surface to native functions, while static callbacks receive replies and
 * decoded frames and pass them to the registered listeners. Listener, context and handler state is
 * static, so all instances share it, and the latest constructor call replaces the background
 * handler thread. Connect hands native code the names of the Java callbacks. A decode timeout is
 * armed when an ImageStop reply carries zero and is cancelled if a decoded frame arrives first.
 */
package com.selveren.zltdscanimage;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.view.Surface;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Wrapper around the zltdimage_jni native methods.
 */
public class Nativezl {


    private static Context mContext;
    private static volatile long mStartTime;
    /**
     * Bound to mHandlerThread's looper. The delayed CMD_SEND_ERROR timeout message is queued here.
     */
    private static Handler mThirdHandler;
    public static final int CMD_SEND_ERROR = 2001;
    private static HandlerThread mHandlerThread;

    /**
     * Loads the native library before starting the handler thread. Each call creates and starts a
     * new thread and overwrites the static references.
     */
    public Nativezl(Context context) {
        Nativezl.mContext = context;
        loadLibraries();
        mHandlerThread = new HandlerThread("ThirdHandlerThread", Process.THREAD_PRIORITY_FOREGROUND);
        mHandlerThread.start();
        mThirdHandler = new ThirdHandler(mHandlerThread.getLooper());
    }

    public void updatecontext(Context context) {
        Nativezl.mContext = context;
    }

    protected String[] getLibraries() {
        return new String[]{
                "zltdimage_jni"
        };
    }

    /**
     * Reads the first four bytes as a little-endian int. For example, {0x01,0x02,0,0} gives 1 +
     * 2*256 = 513. The array needs at least four bytes.
     */
    public static int byteArrayToInt(byte[] b) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value += (b[i] & 0xFF) << (8 * i);
        }
        return value;
    }

    /**
     * Called from native code by name. For an ImageStop whose reply has data and a zero first
     * word, it queues CMD_SEND_ERROR 100 ms ahead, so a timeout JSON is reported unless
     * PreViewCallBack removes it first. Every command is then forwarded to the listener, and 0 is
     * returned in all cases.
     */
    private static int net_distribute(int Cmd, byte[] response, int data) {
        if (Cmd == IntentDef.JNI_CMD.CMD_JNI_ImageStop) {
            if (data > 0 && null != response && byteArrayToInt(response) == 0) {
                mThirdHandler.sendEmptyMessageDelayed(CMD_SEND_ERROR, 100);
            }
        }
        if (null != mOnCommDataReportListener) {
            mOnCommDataReportListener.OnDistributeReport(Cmd, response, data);
        }
        return 0;
    }

    /**
     * Forwards replies to the listener unchanged and returns 0 whether or not a listener is set.
     */
    private static int net_responsion(int Cmd, byte[] response, int data) {
        if (null != mOnCommDataReportListener) {
            mOnCommDataReportListener.OnResponsionReport(Cmd, response, data);
        }
        return 0;
    }


    private static void on_adjust_result(int status, int x, int y, int width, int height) {

    }


    /*************************************
     *JAVA API
     *************************************/
    public void ChangeSensor(int len, String filename) {

        // Uses the platform default charset, and passes the byte count of the encoded name.
        byte[] value = filename.getBytes();
        JNI_ChangeSensor(len, value, value.length);
    }

    /**
     * Registers PreViewCallBack as the frame callback before the net init runs. The two strings
     * passed to JNI_InitNet match the names of the static reply callbacks in this class.
     */
    public boolean Connect(int height, int width) {
        JNI_SetonPreviewFrame("PreViewCallBack");
        return JNI_InitNet("net_distribute",
                "net_responsion",
                height, width);
    }

    public boolean DisConnect() {

        return JNI_DeInitNet();
    }

    public void GetSensorInfo(SensorInfo sensorinfo) {
        JNI_NetGetSensorInfo(sensorinfo);
    }

    public void SendDirect(int id, byte[] data, int len) {
        JNI_NetDirectSend(id, data, len);
    }

    public void SetInterface(IntentDef.OnCommDataReportListener l) {
        mOnCommDataReportListener = l;
    }

    public void SetOnImageListener(IntentDef.OnImageListener l) {
        mOnImageeportListener = l;
    }

    /**
     * Only frames with flag 1 are reported. Other flags are dropped and leave any pending timeout
     * in place, as does the case with no listener. Both byte arrays are decoded with the platform
     * default charset.
     */
    public static void PreViewCallBack(byte[] imageurl, byte[] code, int status, int type, int flag, CodeCoordinate codeCoordinate) {

        if (null != mOnImageeportListener) {
            if (1 == flag) {
                // a decoded result cancels the pending timeout report
                mThirdHandler.removeMessages(CMD_SEND_ERROR);
                String codeInfo = new String(code);
                String url = new String(imageurl);
                String message = creatpddmessage(flag, codeInfo, url, codeCoordinate);
                mOnImageeportListener.OnPreViewCallBack(codeInfo, url, message);
            }
        }

    }


    /**
     * Returns 0 in both branches, since the native upgrade calls return nothing.
     */
    public int UpgradeFireware(int upgradeMode,
                               int afilenum,
                               int filetype,
                               byte[] file, int datalen) {
        // 0 upgrades over the net, anything else locally
        if (upgradeMode == 0) {
            JNI_NetUpgrade(afilenum, filetype, file, datalen);
            return 0;
        } else {
            JNI_LocalUpgrade(afilenum, filetype, file, datalen);
            return 0;
        }
    }

    public void SetSurface(Surface surface) {
        JNI_SetSurface(surface);
    }


    /**
     * getLibraries is protected, so a subclass can change the list loaded here.
     */
    public void loadLibraries() {
        for (String lib : getLibraries()) {
            System.loadLibrary(lib);
        }
    }

    /**
     * Builds the JSON string sent with each image report. With errorCode 1 the result has success
     * true, an empty errorMsg, and a result object holding the code, imageUrl, four corner arrays
     * [x, y] and duration [decodestart, decodetime, savebmptime]. Any other code gives success
     * false and errorMsg "timeout". An exception part way through stops further puts, but whatever
     * was built is still returned.
     */
    private static String creatpddmessage(int errorCode, String code, String pictureUrl, CodeCoordinate codeCoordinate) {
        String message_string;
        JSONObject root = new JSONObject();
        JSONObject result = new JSONObject();

        JSONObject location = new JSONObject();

        JSONArray topLeft = new JSONArray();
        JSONArray topRight = new JSONArray();
        JSONArray bottomLeft = new JSONArray();
        JSONArray bottomRight = new JSONArray();

        JSONArray duration = new JSONArray();
        try {
            root.put("success", errorCode == 1);
            root.put("errorCode", errorCode);

            if (errorCode == 1) {
                root.put("errorMsg", "");

                result.put("code", code);
                result.put("imageUrl", pictureUrl);
                topLeft.put(codeCoordinate.getX1());
                topLeft.put(codeCoordinate.getY1());
                location.put("topLeft", topLeft);

                topRight.put(codeCoordinate.getX2());
                topRight.put(codeCoordinate.getY2());
                location.put("topRight", topRight);

                bottomLeft.put(codeCoordinate.getX3());
                bottomLeft.put(codeCoordinate.getY3());
                location.put("bottomLeft", bottomLeft);

                bottomRight.put(codeCoordinate.getX4());
                bottomRight.put(codeCoordinate.getY4());
                location.put("bottomRight", bottomRight);

                result.put("location", location);

                duration.put(codeCoordinate.getDecodestart());
                duration.put(codeCoordinate.getDecodetime());
                duration.put(codeCoordinate.getSavebmptime());
                result.put("duration", duration);
                root.put("result", result);
            } else {
                root.put("errorMsg", "timeout");
            }

        } catch (Exception e) {

        }

        message_string = root.toString();
        return message_string;
    }

    public native void JNI_LocalUpgrade(int afilenum,
                                        int type,
                                        byte[] file, int length);

    public native void JNI_NetUpgrade(int afilenum,
                                      int type,
                                      byte[] file, int length);

    public native void JNI_NetDirectSend(int ID, byte[] data, int Len);

    public native boolean JNI_InitNet(
            String funnameCallback,
            String funname2Callback,
            int height, int width);

    public native void JNI_ChangeSensor(int len, byte[] filename, int pathlen);

    public native void JNI_SetonPreviewFrame(String name);


    public native String JNI_GetSensorVersion();

    public native boolean JNI_DeInitNet();

    public native boolean JNI_SetLightDuration(int duration);

    public native void JNI_NetGetSensorInfo(SensorInfo sensorinfo);

    public native void JNI_SaveBmpPath(String path, boolean status);

    public native boolean JNI_WriteI2C(int mode, int data);

    public native boolean JNI_SaveBmpDirect(String value);

    public native void JNI_SetSurface(Surface surface);

    public native void JNI_SetOnlySaveSuccess(int flag);


    private static IntentDef.OnCommDataReportListener mOnCommDataReportListener;
    private static IntentDef.OnImageListener mOnImageeportListener;
    private static Activity mSingleton;

    // reports the decode timeout on the handler thread
    private class ThirdHandler extends Handler {

        public ThirdHandler(Looper looper) {
            super(looper);
        }

        /**
         * Handles only CMD_SEND_ERROR. It builds the timeout JSON and reports it with a null code
         * and path, on the handler thread rather than the main thread.
         */
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case CMD_SEND_ERROR: {
                    String data = creatpddmessage(0, null, null, null);
                    if (null != mOnImageeportListener) {
                        mOnImageeportListener.OnPreViewCallBack(null, null, data);
                    }
                }
                break;
            }
        }
    }
}
