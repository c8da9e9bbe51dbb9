/*
 * Bridges the native scanner library to Java. Constructing an instance loads the library, and
 * Connect passes the names of the static callback methods below as strings. Those methods forward
 * each report to whichever listener is set, and drop it when none is. The context and every
 * listener sit in static fields, so all instances share them and the last setter wins. Listeners
 * set after Connect miss any reports that arrive before they are set.
 */
package com.newland.pdalibrary;

import android.content.Context;
import android.view.Surface;
import com.selveren.zltdscanimage.SensorInfo;

public class Native {

    /**
     * This field is static but set by each constructor call, so a later instance replaces the
     * context.
     */
    private static Context mContext = null;
    private static IntentDef.OnCommDataReportListener mOnCommDataReportListener = null;
    private static IntentDef.OnImageListener           mOnImageeportListener = null;
    private static IntentDef.OnImageListenerEx         mOnImageRportListenerEx = null;
    private static IntentDef.OnImageSaveCallback onImageSaveCallback = null;

    public Native(Context context) {
        mContext = context;
        loadLibraries();
    }

    /**
     * A subclass can override this to load other libraries, and loadLibraries loads them in array
     * order.
     */
    protected String[] getLibraries() {
        return new String[] {"nlstools_jni"};
    }

    public void loadLibraries() {
        String[] libraries = getLibraries();

        for (String lib : libraries) {
            System.loadLibrary(lib);
        }
    }

    /**
     * Native code calls this through the name given in Connect, and it always returns 0.
     */
    private static int    net_distribute(final int dataType, final byte[] data, int length){
        if(mOnCommDataReportListener != null){
            mOnCommDataReportListener.OnDistributeReport(dataType, data, length);
        }
        return 0 ;
        }

    /**
     * Works the same way for responses to sent commands.
     */
    private static int    net_responsion(final int dataType, final byte[] data, int length){
        if(mOnCommDataReportListener != null){
            mOnCommDataReportListener.OnResponsionReport(dataType, data, length);
        }
        return 0 ;
    }

    public static void   PreViewCallBack(byte[] data, int width, int height, int picDepth, CodeCoordinate coorinate){
        if(mOnImageeportListener != null){
            mOnImageeportListener.OnPreViewCallBack(data, width, height, picDepth, coorinate);
        }
    }

    /**
     * This overload feeds only the Ex listener, and the five-argument overload feeds only the
     * basic listener.
     */
    public static void   PreViewCallBack(byte[] data, int width, int height, int picDepth, CodeCoordinate coorinate, int otoX, int otoY, int error, byte[] errorInfo){
        if(mOnImageRportListenerEx != null){
            mOnImageRportListenerEx.OnPreViewCallBack(data, width, height, picDepth, coorinate, otoX, otoY, error, errorInfo);
        }
    }

    /**
     * Packs the five native values into one AdjustResult before forwarding it.
     */
    private static void   on_adjust_result(int rst, int rstMin, int rstMax, int defaultValue, int level){
        if(mOnCommDataReportListener != null){
            mOnCommDataReportListener.OnAdjustResultCallback(new AdjustResult(rst, rstMin, rstMax, defaultValue, level));
        }
    }

    public static void SaveImageCallback(String path, byte[] data){
        if(onImageSaveCallback != null){
            onImageSaveCallback.onImageSave(path, data);
        }
    }

    public boolean Connect(int width, int height, int format){
        // The callbacks are named here as strings, so renaming net_distribute or net_responsion
        // breaks this link without any compile error.
        boolean result = JNI_InitNet("net_distribute", "net_responsion", width, height, format);
        // The preview callback is registered even when init returns false.
        JNI_SetonPreviewFrame("PreViewCallBack");
        return result;
    }

    public boolean DisConnect(){
        return JNI_DeInitNet();
    }

    public void SendDirect(final  int dataType, final byte[] data, int length){
        JNI_NetDirectSend(dataType, data, length);
    }

    public void SetInterface(IntentDef.OnCommDataReportListener l){
        mOnCommDataReportListener = l;
    }

    public void SetOnImageListener(IntentDef.OnImageListener l){
        mOnImageeportListener = l;
    }

    /**
     * This setter is static, unlike the others, but it writes the same kind of shared static slot.
     */
    public static void setOnImageRportListenerEx(IntentDef.OnImageListenerEx l){
        mOnImageRportListenerEx = l;
    }

    public void setOnImageSaveCallback(IntentDef.OnImageSaveCallback l){
        onImageSaveCallback = l;
    }

    /**
     * Hands the caller's object to native code, and nothing is returned.
     */
    public void GetSensorInfo(SensorInfo sensorInfo){
        JNI_NetGetSensorInfo(sensorInfo);
    }

    public native void JNI_NetGetSensorInfo(SensorInfo sensorInfo);
    public native boolean JNI_InitNet(String distributefun, String responsionfun, int width, int height, int format);
    public native void JNI_SetonPreviewFrame(String preViewfun);
    public native boolean JNI_DeInitNet();
    public native void JNI_NetDirectSend(final  int dataType, final byte[] data, int length);
    public native void JNI_SetSurface(Surface viewSurface);
    public native String JNI_GetSensorVersion();
    public native void JNI_SetOnlySaveSuccess(int SaveValue);
    public native void JNI_SaveBmpPath(String szSaveDirPath, boolean bSaveBmp);
    public native boolean JNI_SaveBmpDirect(String imageBuffer);
}
