/*
 * Start, finish and error callbacks for audio mixing, plus a loop callback that does nothing by
 * default.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

public interface IAudioMixEvent {

  void onAudioMixStart();

  void onAudioMixFinished();

  void onAudioMixError();

  default void onAudioMixLoop() {}
}
