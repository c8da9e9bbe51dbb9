/*
 * Receives each buffer AudioPlayer plays, along with notices of start, finish and error.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import java.nio.ByteBuffer;

public interface PlayDataCallback {

  void onPlayDataCallback(ByteBuffer byteBuffer);

  void onPlayerStart();

  void onPlayDataFinished();

  void onPlayDataError();

}
