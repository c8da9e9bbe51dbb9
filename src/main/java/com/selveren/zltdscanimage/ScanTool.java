/*
 * Offers one shared entry point to the scanner. It owns a Nativezl, connects and disconnects it,
 * sends commands, and relays native reports to a caller-supplied Handler as Message objects whose
 * what equals the command code. After a successful connect it waits 100 ms and requests sensor
 * info; the GetInfo reply later shows up as a message. The sensor info itself is fetched
 * separately into a reused SensorInfo.
 */
package com.selveren.zltdscanimage;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Surface;

public class ScanTool implements IntentDef.OnCommDataReportListener {
    /**
     * Eager creation builds a Nativezl with a null context during class initialization, which
     * loads the native library and starts its handler thread.
     */
    private static final ScanTool mInstance = new ScanTool();
    private boolean mIsConnect = false;
    public SensorInfo mSensorInfo = null;
    private Nativezl mnetcore = null;

    private ScanTool() {
        Context context = null;
        if (null == mnetcore) {
            mnetcore = new Nativezl(context);
        }
    }

    public static ScanTool getInstance() {
        return mInstance;
    }

    private Context mContext = null;
    private Handler mHandler = null;
    private int mAdjust = 0x01;

    /**
     * Reuses the existing Nativezl and only updates its context. The fixed 1280 and 800 go to
     * Connect as height and width. After a failed connect it returns without requesting info.
     */
    public void ToolInit(Context context) {
        if (null == mnetcore) {
            mnetcore = new Nativezl(context);
        }
        mnetcore.updatecontext(context);
        mIsConnect = mnetcore.Connect(1280, 800);
        if (!mIsConnect) {
            return;
        }

        // Sleeps 100 ms on the calling thread before the GetInfo request, so this call blocks its
        // caller.
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        GetSenorInfo();
    }

    public void RegisterImageListener(IntentDef.OnImageListener l) {
        if (null != mnetcore) {
            mnetcore.SetOnImageListener(l);
        }
    }

    public void unRegisterImageListener() {
        if (null != mnetcore) {
            mnetcore.SetOnImageListener(null);
        }
    }

    /**
     * Same sequence as ToolInit but leaves the context unchanged. x and y reach Connect as height
     * and width.
     */
    public void Connect(int x, int y) {
        mIsConnect = mnetcore.Connect(x, y);
        if (!mIsConnect) {
            return;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        GetSenorInfo();
    }

    /**
     * The flag is cleared before disconnecting, so IsConnect reports false whatever DisConnect
     * returns.
     */
    public void ToolunInit() {
        mIsConnect = false;
        mnetcore.DisConnect();
    }

    public void setSurface(Surface surface) {
        mnetcore.JNI_SetSurface(surface);
    }

    public void setHandler(Handler handler) {
        mHandler = handler;
    }

    /**
     * Only sends the request. The reply reaches the Handler as a CMD_JNI_GetInfo message, while
     * GetSensorInfoFromNet asks native code to fill a SensorInfo.
     */
    public void GetSenorInfo() {
        mnetcore.JNI_NetDirectSend(IntentDef.JNI_CMD.CMD_JNI_GetInfo, null, 0);
    }

    /**
     * Returns null until GetSensorInfoFromNet has run once.
     */
    public SensorInfo GetSensorInfoFromLocal() {
        return mSensorInfo;
    }

    /**
     * Reuses the same SensorInfo object, so callers holding an earlier result see it overwritten.
     */
    public SensorInfo GetSensorInfoFromNet() {
        if (mSensorInfo == null) {
            mSensorInfo = new SensorInfo();
        }

        mnetcore.GetSensorInfo(mSensorInfo);
        return mSensorInfo;
    }

    public boolean IsConnect() {
        return mIsConnect;
    }


    /**
     * Only ImageStart and ImageStop are relayed, as empty messages; the reply bytes and length are
     * dropped.
     */
    @Override
    public void OnDistributeReport(int Cmd, byte[] response, int data) {
        //cmd command code,response response data,data response length
        if (Cmd == IntentDef.JNI_CMD.CMD_JNI_ImageStart) {
            if (null != mHandler) {
                mHandler.sendEmptyMessage(IntentDef.JNI_CMD.CMD_JNI_ImageStart);
            }
        } else if (Cmd == IntentDef.JNI_CMD.CMD_JNI_ImageStop) {
            if (null != mHandler) {
                mHandler.sendEmptyMessage(IntentDef.JNI_CMD.CMD_JNI_ImageStop);
            }
        }
    }

    /**
     * Of all the cases, only GetInfo and SensorAdjust reach the Handler; the rest are consumed
     * here.
     */
    @Override
    public void OnResponsionReport(int Cmd, byte[] response, int data) {
        //cmd command code,response response data,data response length
        NLSLog.Info("OnResponsionReport cmd :" + Cmd);
        switch (Cmd) {
            case IntentDef.JNI_CMD.CMD_JNI_GetInfo:
                if (null != mHandler) {
                    mHandler.sendEmptyMessage(IntentDef.JNI_CMD.CMD_JNI_GetInfo);
                }
                break;
            case IntentDef.JNI_CMD.CMD_JNI_Debug:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_SaveBmp:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_SendBmp:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_DecodeBmp:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_I2CRead:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_I2CWrite:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_DebugLevel:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_Upgrade:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_Switch:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_ChangeSensor:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_ImageStart:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_ImageStop:
                break;
            case IntentDef.JNI_CMD.CMD_JNI_SensorAdjust:
                //发给界面
                if (null == mHandler) {
                    return;
                }
                //校准返回查看是否校准成功
                Message msg = Message.obtain(mHandler);
                msg.what = IntentDef.JNI_CMD.CMD_JNI_SensorAdjust;
                msg.arg1 = data;
                msg.obj = response;
                msg.sendToTarget();
                break;
            case IntentDef.JNI_CMD.CMD_JNI_COMSpeed:
            case IntentDef.JNI_CMD.CMD_JNI_COMRead:
            case IntentDef.JNI_CMD.CMD_JNI_COMClear:
            case IntentDef.JNI_CMD.CMD_JNI_COMWrite:
                break;

        }
    }

    /**
     * Passes the result object in obj with what set to CMD_JNI_AdjustResult. Nothing is sent when
     * no Handler is set.
     */
    @Override
    public void OnAdjustResultCallback(AdjustResult result) {
        if (null != mHandler) {
            //直接通过回调 判断成功还是失败
            Message msg = Message.obtain(mHandler);
            msg.what = IntentDef.JNI_CMD.CMD_JNI_AdjustResult;
            msg.obj = result;
            msg.sendToTarget();
        }
    }

    public boolean setLightDuration(int min_white_duration) {
        return false;
    }

    public void SaveBmpPath(String path, boolean enabel) {
        mnetcore.JNI_SaveBmpPath(path, enabel);
    }


    /**
     * Sends the two-byte payload {0x01, 0x00}. OnResponsionReport relays the SensorAdjust reply to
     * the Handler.
     */
    public void sendSensorAdjust() {
        mAdjust = 0x00;
        byte[] tmpbuf = new byte[2];
        tmpbuf[0] = (byte) 0x01;
        mnetcore.JNI_NetDirectSend(IntentDef.JNI_CMD.CMD_JNI_SensorAdjust, tmpbuf, tmpbuf.length);
    }


    public boolean writeI2C(int addr, int data) {
        return false;
    }
}
