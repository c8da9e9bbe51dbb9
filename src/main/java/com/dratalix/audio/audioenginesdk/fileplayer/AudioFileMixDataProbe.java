/*
 * Wraps an AudioFileMixer and keeps its own playback-position estimate by counting bytes pulled
 * through probeAudioData, scaled by the current tempo and measured from the last seek. The other
 * methods forward to the mixer.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.util.Log;

import com.dratalix.audio.audioenginesdk.AudioFileMixer;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioFileMixDataProbe {
   private static String TAG = "audio_engine_dp";
   private AudioFileMixer audioFileMixer;
   private long playedSampleCount = 0L;
   private long baseTimeStamp = 0L;
   private int mSampleRate;
   private int mChannels;
   private float playTempo = 1.0F;

   public AudioFileMixDataProbe(int sampleRate, int channels) {
      this.audioFileMixer = new AudioFileMixer(sampleRate, channels);
      this.mSampleRate = sampleRate;
      this.mChannels = channels;
   }

   public int addFile(String path, int fileId, boolean loop, boolean start) {
      return this.audioFileMixer.addFile(path, fileId, loop, start);
   }

   public long getFakeCurrentPosition() {
      // Microseconds since the base: 88200 samples at 44100 Hz stereo gives 1000000 plus
      // baseTimeStamp; a sample rate or channel count of 0 makes the division throw.
      return this.playedSampleCount * 1000L * 1000L / (long)(this.mSampleRate * this.mChannels) + this.baseTimeStamp;
   }

   public long getFileDuration() {
      return this.audioFileMixer.getFileDuration();
   }

   public boolean isFinished() {
      return this.audioFileMixer.isFinish();
   }

   public int loadFile(String path, int fileId, boolean loop, boolean start) {
      return this.audioFileMixer.loadFile(path, fileId, loop, start);
   }

   public void pause() {
      this.audioFileMixer.pause();
   }

   public int probeAudioData(ByteBuffer buffer) {
      ((Buffer) buffer).rewind();
      long playedSamples = this.playedSampleCount;
      float tempo = this.playTempo;
      // Counts the full buffer capacity whatever the mixer returns: 4096 bytes at tempo 1.5 adds
      // 6144/2 = 3072 samples.
      this.playedSampleCount = (long)((float)buffer.capacity() * tempo) / 2L + playedSamples;
      this.getFakeCurrentPosition();
      return this.audioFileMixer.probeAudioData(buffer);
   }

   public void removeAllFiles() {
      this.audioFileMixer.removeAllFiles();
   }

   public void removeFile(int fileId) {
      this.audioFileMixer.removeFile(fileId);
   }

   public void resume() {
      this.audioFileMixer.resume();
   }

   public void seekTo(int fileId, long position) {
      StringBuilder builder = new StringBuilder();
      builder.append("position:");
      builder.append(position);
      Log.i(TAG, builder.toString());
      this.audioFileMixer.seekTo(fileId, position);
      // The seek target becomes the new base, and counting restarts from zero.
      this.baseTimeStamp = position;
      this.playedSampleCount = 0L;
   }

   public boolean setPlayRatio(int fileId, float ratio) {
      // The ratio applies to the whole mixer, with fileId not passed on; the tempo used for
      // counting changes only if the mixer accepts it.
      if (!this.audioFileMixer.setPlayRatio(ratio)) {
         return false;
      } else {
         this.playTempo = ratio;
         return true;
      }
   }

   public void setVolume(int fileId, float volume) {
      this.audioFileMixer.setVolume(fileId, volume);
   }

   public void startFileMixer(int fileId) {
      this.audioFileMixer.startFileMix(fileId);
   }

   public int startMixer() {
      return this.audioFileMixer.startMixer();
   }

   public void stopMixer() {
      this.audioFileMixer.stopMixer();
   }
}
