/*
 * Groups the integer codes and callback interfaces shared by the scanner's Java layer and its
 * native library. These cover command codes sent to and reported back from native code, platform
 * and scan type values, status values, message ids and subsystem codes. The nested classes hold
 * only constants. The interfaces are implemented by listeners that receive command reports,
 * surface events and decoded image results.
 */
package com.selveren.zltdscanimage;

public class IntentDef {
    /**
     * Command codes run 0x201 to 0x214 and 0x221 to 0x223. Nativezl and ScanTool compare reported
     * Cmd values against them and also reuse them as Handler message what values, so they must
     * stay distinct.
     */
    public class JNI_CMD {
        public static final int CMD_JNI_GetInfo = 0x201;
        public static final int CMD_JNI_Debug = 0x202;
        public static final int CMD_JNI_SaveBmp = 0x203;
        public static final int CMD_JNI_SendBmp = 0x204;
        public static final int CMD_JNI_DecodeBmp = 0x205;
        public static final int CMD_JNI_I2CRead = 0x206;
        public static final int CMD_JNI_I2CWrite = 0x207;

        public static final int CMD_JNI_DebugLevel = 0x208;
        public static final int CMD_JNI_Upgrade = 0x209;  //升级
        public static final int CMD_JNI_Switch = 0x20a;   //切换
        public static final int CMD_JNI_SyncSetting = 0x20b;   //同步
        public static final int CMD_JNI_UpgradeDataRom = 0x20c;   //升级DataRom

        public static final int CMD_JNI_UpgradeProgram = 0x20d;   //升级program
        public static final int CMD_JNI_ChangeSensor = 0x20e;   //升级SENSOR
        public static final int CMD_JNI_SensorAdjust = 0x20f; // sensor校准

        public static final int CMD_JNI_GetDisplay = 0x210; //获取显示信息
        public static final int CMD_JNI_COMRead = 0x211;
        public static final int CMD_JNI_COMWrite = 0x212;
        public static final int CMD_JNI_COMSpeed = 0x213;
        public static final int CMD_JNI_COMClear = 0x214;

        /**
         * ImageStart and ImageStop arrive through the distribute callback. An ImageStop reply
         * whose first four bytes read as zero arms the decode timeout in Nativezl.
         */
        public static final int CMD_JNI_ImageStart = 0x221; //开始
        public static final int CMD_JNI_ImageStop = 0x222; //停止
        public static final int CMD_JNI_AdjustResult = 0x223; //校准结果
    }

    public class PLATFROM_TYPE {
        public static final int PLATFROM_UNKNOW = 0;  //没有数据
        public static final int PLATFROM_MSM8X12_MT65 = 1; //使用MSM8x12 MT65
        public static final int PLATFROM_MSM8909_MT01 = 2; //使用MSM8909, MT01
        public static final int PLATFORM_MT6735_MT65W = 3; //使用MT6735, MT65W
    }


    public class SCAN_TYPE {
        public static final int SCAN_TYPE_NONE = 0;
        public static final int SCAN_TYPE_1D = 1;
        public static final int SCAN_TYPE_2D = 2;
    }

    public interface SDLSurfaceListener {
        void Pause();

        void Resume();

        void SurfaceChanged();

        void SurfaceDestroyed();

        void Resize(int x, int y, int format, float rate);
    }

    public class ECHO_VALUE {
        public static final int ECHO_OK = 0;
        public static final int ECHO_ERROR = 1;
        public static final int ECHO_BUSY = 2;
    }

    public class MSG_ID {
        public static final int MSG_GETINFO = 0x01;
        public static final int MSG_UPGRADE_CHOOSE = 0x02;
        public static final int MSG_UPGRADE_LOCAL = 0x03;
        public static final int MSG_UPGRADE_FINISH = 0x04;
        public static final int MSG_UPGRADE_REBOOT = 0x05;
        public static final int MSG_FLASH_UI = 0x06;
        public static final int MSG_UPGRADE_PROC = 0x07;
        public static final int MSG_SENSOR_CHOOSE = 0x08;
        public static final int MSG_SENSOR_ADJUST = 0x09;
    }


    /**
     * SSC_MAX is one past the last code: 4, for the four codes 0 to 3.
     */
    public class SUB_SYS_CODE {
        public static final int SSC_PUBLIC = 0;
        public static final int SSC_SETTING = 1;
        public static final int SSC_JNI = 2;
        public static final int SSC_UPGRADE = 3;
        public static final int SSC_MAX = 4;
    }

    /**
     * Implemented by ScanTool. Nativezl's static native callbacks call OnDistributeReport and
     * OnResponsionReport.
     */
    public interface OnCommDataReportListener {
        void OnDistributeReport(int Cmd, byte[] response, int data);//cmd command code,response response data,data response length

        void OnResponsionReport(int Cmd, byte[] response, int data);//cmd command code,response response data,data response length

        void OnAdjustResultCallback(AdjustResult adjustresult);
    }

    /**
     * On success this receives the decoded text, the image path and a JSON summary. On timeout it
     * receives two nulls and a JSON error message.
     */
    public interface OnImageListener {
        void OnPreViewCallBack(String code, String path, String result);
    }
}
