package com.valdanor.station.send.report;

/**
 * 拍照信息聚合，由 SendReporter.reportTakePhoto 消费
 */
public class TakePhotoInfo {
    /** 是否连续拍照 （默认否） */
    public boolean isContinue;
    /** 是否成功打开相机（默认true） */
    public boolean isOpenCameraSuccess = true;
    /** 打开相机失败原因编号 （default -1）*/
    public int openFailCode = -1;
    /** 打开相机失败原因 */
    public String openFailReason;
    /** 照片数量 */
    public long photoCount;
    /** 拍照开始时间 */
    public long photoStartTime;
    /** 拍照结束时间 */
    public long photoEndTime;
    /** 拍照耗时 */
    public float costTime;
    /** 是否黑屏 */
    public boolean isBlack;

    public TakePhotoInfo() {
    }
}
