package com.media.tronplayer;

public class TronRtcLivePlay {
  /**
   * Includes the slashes, so it can be matched directly as a URL prefix.
   */
  public static final String RTC_SCHEME= "webrtc://";

  public static final String RTC_LIVE_CONTROLLER_HANDLE = "rtc_live_controller_handle";

  public static final String FORMAT_KEY_RTC_SESSION_ID = "rtc_live_session_id";

  /**
   * Delegates to TronMediaPlayer; this class adds nothing to the value.
   */
  public static int getApiLevel() {
    return TronMediaPlayer.getRtcLiveApiLevel();
  }

  public static final String TAG = "TronRtcLivePlay";
}
