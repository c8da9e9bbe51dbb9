/*
 * Status codes, 0 for success and negative values for failures, plus start, finish and error
 * callbacks for file playback; the loop callback does nothing by default.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

public interface IAEAudioFilePlayerEven {

  int AUDIO_PLAYER_OK = 0;

  int AUDIO_PLAYER_INIT_PLAY_ERROR = -1;

  int AUDIO_PLAYER_PLAY_ERROR = -2;

  int AUDIO_PLAYER_FILE_ERROR = -3;

  int AUDIO_PLAYER_START_ERROR = -4;

  int AUDIO_PLAYER_FILE_NOT_EXIT = -5;

  int AUDIO_PLAYER_RUNNING_ERROR = -6;

  void onAudioStart();

  void onAudioFinished();

  void onAudioError(int code);

  default void onAudioMixLoop() {}
}
