/*
 * Carries pusher-side values from SEI data: capture, beauty and effect settings plus timing,
 * bitrate and network fields. buildOldSeiData fills the timing, bitrate, network and source fields
 * from a parsed SeiData. Within this class, only that method and setGrayStrategy assign fields.
 */
package com.valdanor.pdd_av_fundation.pddplayer.protocol;

public class SeiPusherInfoMessage extends SeiBaseMessage {

    private String effectInfo;
    private String grayStrategy;
    private int useFaceMask;
    private int useNewBeauty;
    private int videoReductionNoise;
    private int captureDevicePosition;
    private int captureCurrentISO;
    private int captureMaxISO;
    private int captureMinISO;
    private String source;
    private long bitrate;
    private long sendDelay;
    private long ntpTime;
    /**
     * Both -1 markers stay -1 unless assigned; buildOldSeiData copies netStatus from SeiData,
     * whose own default is also -1, but never touches isActive.
     */
    private int netStatus = -1;
    private int isActive = -1;

    /**
     * Copies five fields; the capture, beauty and effect fields keep their defaults of 0 or null.
     * A null argument throws NullPointerException.
     */
    public static SeiPusherInfoMessage buildOldSeiData(SeiData seiData) {
        SeiPusherInfoMessage seiPusherInfoMessage = new SeiPusherInfoMessage();
        seiPusherInfoMessage.ntpTime = seiData.getServerTime();
        seiPusherInfoMessage.sendDelay = seiData.getLocalLastSendDelay();
        seiPusherInfoMessage.bitrate = seiData.getBitrate();
        seiPusherInfoMessage.netStatus = seiData.getNetStatus();
        seiPusherInfoMessage.source = seiData.getSource();
        return seiPusherInfoMessage;
    }

    public long getBitrate() {
        return bitrate;
    }

    public int getCaptureCurrentISO() {
        return captureCurrentISO;
    }

    public int getCaptureDevicePosition() {
        return captureDevicePosition;
    }

    public int getCaptureMaxISO() {
        return captureMaxISO;
    }

    public int getCaptureMinISO() {
        return captureMinISO;
    }

    public String getEffectInfo() {
        return effectInfo;
    }

    public String getGrayStrategy() {
        return grayStrategy;
    }

    public int getIsActive() {
        return isActive;
    }

    /**
     * Named to match the SeiData getter; it returns the sendDelay field.
     */
    public long getLocalLastSendDelay() {
        return sendDelay;
    }

    public int getNetStatus() {
        return netStatus;
    }

    /**
     * getNtpTime and getServerTime both return ntpTime.
     */
    public long getNtpTime() {
        return ntpTime;
    }

    public long getServerTime() {
        return ntpTime;
    }

    public String getSource() {
        return source;
    }

    public int getUseFaceMask() {
        return useFaceMask;
    }

    public int getUseNewBeauty() {
        return useNewBeauty;
    }

    public int getVideoReductionNoise() {
        return videoReductionNoise;
    }

    public void setGrayStrategy(String grayStrategy) {
        this.grayStrategy = grayStrategy;
    }
}
