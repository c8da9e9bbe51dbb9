/*
 * Groups the integer codes and callback interfaces used by the scanner bridge. The nested classes
 * hold constants, and the interfaces describe what the native side reports back. JNI_CMD codes
 * serve as the command type that ScanTool sends down through Native. They are also the type that
 * the report callbacks receive, and ScanTool reuses them as Handler message codes.
 */
package com.newland.pdalibrary;

public class IntentDef {

    /**
     * These nested classes are inner, not static, but they hold only compile-time constants, so
     * callers read them as IntentDef.SCAN_TYPE.X with no instance.
     */
    public class SCAN_TYPE {
        public static final int SCAN_TYPE_NONE = 0;
        /**
         * Each value is one more than the one before, so NONE is 0, 1D is 1 and 2D is 2.
         */
        public static final int SCAN_TYPE_1D = SCAN_TYPE_NONE + 1;
        public static final int SCAN_TYPE_2D = SCAN_TYPE_1D + 1;
    }

    public class ECHO_VALUE {
        public static final int ECHO_OK = 0;        // 模块接受命令返回数据
        public static final int ECHO_ERROR = 1;     // 模块返回命令错误不识别
        public static final int ECHO_BUSY = 2;      // 模块正在处理其他命令，不送去处理
    }

    /**
     * The codes run from 0 to 4, and SSC_MAX sits one past the last other code.
     */
    public class SUB_SYS_CODE {
        public static final int SSC_PUBLIC = 0x0000;
        public static final int SSC_SETTING = 0x0001;
        public static final int SSC_JNI = 0x0002;
        public static final int SSC_UPGRADE = 0x0003;
        public static final int SSC_MAX = 0x0004;
    }

    /**
     * These values run from 1 to 9 and stay apart from the JNI_CMD codes, which all lie between
     * 0x0201 and 0x0223.
     */
    public class MSG_ID {  //PDALIBRARY MESSAGE
        public static final int MSG_GETINFO = 1;
        public static final int MSG_UPGRADE_CHOOSE = 2;
        public static final int MSG_UPGRADE_LOCAL = 3;
        public static final int MSG_UPGRADE_FINISH = 4;
        public static final int MSG_UPGRADE_REBOOT = 5;
        public static final int MSG_FLASH_UI = 6;
        public static final int MSG_UPGRADE_PROC = 7;
        public static final int MSG_SENSOR_CHOOSE = 8;
        public static final int MSG_SENSOR_ADJUST = 9;
    }

    public class PLATFROM_TYPE {
        public static final int PLATFROM_UNKNOW = 0x00;
        public static final int PLATFROM_MSM8X12_MT65 = 0x01;
        public static final int PLATFROM_MSM8909_MT01 = 0x02;
        public static final int PLATFORM_MT6735_MT65W = 0x03;
    }

    /**
     * The codes run from 0x0201 to 0x0214 and then jump to 0x0221–0x0223.
     */
    public class JNI_CMD {
        public static final int CMD_JNI_GetInfo         = 0x0201;    //获取扫描板版本信息
        public static final int CMD_JNI_Debug           = 0x0202;    //调试信息
        public static final int CMD_JNI_SaveBmp         = 0x0203;    //保存解码图片
        public static final int CMD_JNI_SendBmp         = 0x0204;    //发送图片到PC
        public static final int CMD_JNI_DecodeBmp       = 0x0205;    //二维码解图
        public static final int CMD_JNI_I2CRead         = 0x0206;    //读寄存器
        public static final int CMD_JNI_I2CWrite        = 0x0207;    //写寄存器
        public static final int CMD_JNI_DebugLevel      = 0x0208;
        public static final int CMD_JNI_Upgrade         = 0x0209;
        public static final int CMD_JNI_Switch          = 0x020A;
        public static final int CMD_JNI_SyncSetting     = 0x020B;
        public static final int CMD_JNI_UpgradeDataRom  = 0x020C;  	    //升级配置文件
        public static final int CMD_JNI_UpgradeProgram  = 0x020D;  	    //更新程序
        public static final int CMD_JNI_ChangeSensor    = 0x020E;  	    //切换sensor
        public static final int CMD_JNI_SensorAdjust    = 0x020F;  	    //亮度调节
        public static final int CMD_JNI_GetDisplay      = 0x0210;  	    //读显示寄存器
        public static final int CMD_JNI_COMRead         = 0x0211;       // 通讯
        public static final int CMD_JNI_COMWrite        = 0x0212;  	    // 通讯
        public static final int CMD_JNI_COMSpeed        = 0x0213;  	    // 通讯
        public static final int CMD_JNI_COMClear        = 0x0214;  	    // 通讯
        /**
         * This code is listed out of numeric order, since 0x0223 comes before ImageStart 0x0221
         * and ImageStop 0x0222.
         */
        public static final int CMD_JNI_AdjustResult    = 0x0223;  	    //参数调节结果
        public static final int CMD_JNI_ImageStart      = 0x0221;
        public static final int CMD_JNI_ImageStop       = 0x0222;
    }

    /**
     * Resize takes its fourth size as a float, while the other three are int.
     */
    public interface SDLSurfaceListener {
        void SurfaceChanged();
        void SurfaceDestroyed();
        void Resize(int x, int y, int w, float h);
        void Pause();
        void Resume();
    }

    /**
     * Native forwards a frame here only when this listener is set.
     */
    public interface OnImageListener {
        void OnPreViewCallBack(byte[] data, int width, int height, int ChannelCount, CodeCoordinate coorinate);
    }

    /**
     * Native keeps this listener in a separate slot from OnImageListener, so both can be set at
     * once. Each overload of Native.PreViewCallBack reaches only its own listener.
     */
    public interface OnImageListenerEx {
        void OnPreViewCallBack(byte[] data, int width, int height, int ChannelCount, CodeCoordinate coorinate, int otoX, int otoY, int errorStatus, byte[] errorInfo);
    }

    /**
     * ScanToolWrapper decodes errorInfo as UTF-8 starting at byte 128.
     */
    public interface OnImageSaveCallback {
        void onImageSave(String path, byte[] errorInfo);
    }

    /**
     * Distribute and responsion reports each carry a command code, a byte payload and its length,
     * while adjust results arrive as one object.
     */
    public interface OnCommDataReportListener {
        void OnDistributeReport(final int dataType, final byte[] data, int length);
        void OnResponsionReport(final int dataType, final byte[] data, int length);
        void OnAdjustResultCallback(AdjustResult result);
    }

}
