package com.newland.pdalibrary;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;
import com.selveren.zltdscanimage.SensorInfo;

/**
 * Registers itself as the Native data listener and forwards module events to the Handler as
 * messages keyed by JNI_CMD IDs.
 */
public class ScanTool implements IntentDef.OnCommDataReportListener{
    private boolean   mIsConnect = false;
    public SensorInfo mSensorInfo= null;
    private Native    mnetcore = null;
    private Context   mContext = null;
    private Handler   mHandler = null;
    /**
     * Set to 0 when an adjust request is sent. Nothing else shown reads it.
     */
    private int       mAdjust  = 1;

    public ScanTool(Context context){
        mContext = context;
        mnetcore = new Native(context);
        mnetcore.SetInterface(this);
    }

    Native getMnetcore(){
        return mnetcore;
    }

    /**
     *
     *this method to get camera data,data type byte[].need to implement IntentDef.OnImageListener interface
     * PreViewCallBack method returns the method
     * data: returns the byte data
     * int: image data width
     * height: image data high
     * depth: image data depth
     * CodeCoordinate: returns the position information
     */
    public void SetOnImageListener(IntentDef.OnImageListener l){
        mnetcore.SetOnImageListener(l);
    }
    /**
     *
     *this method to get camera data,data type byte[].need to implement OnImageListenerEx interface
     * PreViewCallBack method returns the method
     * data: returns the byte data
     * int: image data width
     * height: image data high
     * depth: image data depth
     * CodeCoordinate: returns the position information
     * otoX:
     * otoY:
     * error: error status
     * errorInfo: error information
     */
    public void SetOnImageListener(IntentDef.OnImageListenerEx l){
        mnetcore.setOnImageRportListenerEx(l);
    }

    /**
     *
     * this method is a call-back function to get the result of the scan
     * path: save address
     * data:返回解码结果
     */
    public void setOnImageSaveCallback(IntentDef.OnImageSaveCallback l){
        mnetcore.setOnImageSaveCallback(l);
    }

    /**
     * 连接并初始化
     * @param width : picture width
     * @param height: picture height
     * @param format: picture format
     */
    public void Connect(int width, int height, int format){
        // The connect flag follows what the native connect returns; a failed init sends no info request.
        mIsConnect = mnetcore.Connect(width, height, format);
        if (!mIsConnect) return;
        try {
            // Short pause after connect before the info request goes out. An interrupt is only
            // logged, and the info request still runs.
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        GetSenorInfo();
    }

    public void Disconnect(){
        mIsConnect = false ;
        mnetcore.DisConnect();
    }

    public void setSurface(Surface viewSurface){
        mnetcore.JNI_SetSurface(viewSurface);
    }

    public boolean writeI2C(int addr, int val) {
        return false;
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    public void SaveBmpPath(String bmpPathFolder, boolean bSave) {
        mnetcore.JNI_SaveBmpPath(bmpPathFolder, bSave);
    }

    public void GetSenorInfo() {
        // Sent with no payload. The reply comes back through OnResponsionReport as
        // CMD_JNI_GetInfo.
        mnetcore.JNI_NetDirectSend(IntentDef.JNI_CMD.CMD_JNI_GetInfo, null, 0);
    }

    public SensorInfo GetSensorInfoFromLocal() {
        return mSensorInfo;
    }

    /**
     * Reuses one SensorInfo object and has the native side fill it, so callers holding an earlier
     * result will see it change.
     */
    public SensorInfo GetSensorInfoFromNet() {
        if (mSensorInfo == null) {
            mSensorInfo = new SensorInfo();
        }
        mnetcore.GetSensorInfo(mSensorInfo);
        return mSensorInfo;
    }

    public boolean IsConnect(){
        return mIsConnect;
    }

    public void sendSensorAdjust(){
        mAdjust = 0 ;
        // The payload is two bytes, 0x01 then 0x00, with length 2. The reply arrives through
        // OnResponsionReport with the raw bytes.
        mnetcore.JNI_NetDirectSend(IntentDef.JNI_CMD.CMD_JNI_SensorAdjust, new byte[]{0x01, 0x00}, 2);
    }

    public boolean setLightDuration(int val){
        return false;
    }

    // Interface to implement
    @Override
    public void OnDistributeReport(int dataType, byte[] data, int length) {
        // Only image start and stop are forwarded. All other distribute types are dropped.
        switch (dataType){
            case IntentDef.JNI_CMD.CMD_JNI_ImageStart:
                if (mHandler != null){
                    mHandler.sendEmptyMessage(IntentDef.JNI_CMD.CMD_JNI_ImageStart);
                }
                break;

            case IntentDef.JNI_CMD.CMD_JNI_ImageStop:
                if (mHandler != null){
                    mHandler.sendEmptyMessage(IntentDef.JNI_CMD.CMD_JNI_ImageStop);
                }
                break;
        }
    }

    @Override
    public void OnResponsionReport(int dataType, byte[] data, int length) {
        NLSLog.Info("OnResponsionReport cmd :" + dataType);
        switch (dataType){
            case IntentDef.JNI_CMD.CMD_JNI_GetInfo:
                if (mHandler != null){
                    mHandler.sendEmptyMessage(IntentDef.JNI_CMD.CMD_JNI_GetInfo);
                }
                break;

            case IntentDef.JNI_CMD.CMD_JNI_SensorAdjust:
                // Returning here leaves the method early. That works only because this is the last
                // case.
                if (mHandler == null) return;
                // The message carries the reply length in arg1 and the byte array itself in obj,
                // not a copy.
                Message m = Message.obtain(mHandler);
                m.what = IntentDef.JNI_CMD.CMD_JNI_SensorAdjust;
                m.arg1 = length;
                m.obj = data;
                m.sendToTarget();
                break;
        }
    }

    @Override
    public void OnAdjustResultCallback(AdjustResult result) {
        if (mHandler == null) return;
        Message m = Message.obtain(mHandler);
        m.what = IntentDef.JNI_CMD.CMD_JNI_AdjustResult;
        m.obj = result;
        m.sendToTarget();
    }
}
