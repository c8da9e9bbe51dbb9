/*
 * Plays one audio file by decoding it on a background worker into a circular PCM buffer and
 * draining that buffer from a renderer callback. initWithFilePath must succeed first, because it
 * opens the decoder and sizes the buffer and tempo stage from the file's sample rate and channel
 * count. start() submits the decoding runnable to the thread pool and builds a renderer whose
 * callback reads fixed-size chunks, runs them through the tempo stage and notifies the worker. The
 * worker and callback wake each other with notify/wait on the buffer object, seekLock_ keeps a
 * seek from landing between a decoder read and its buffer write, and keepAlive ends the worker
 * loop. Position is counted in microseconds from the 16-bit samples decoded since the last seek or
 * loop.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import com.dratalix.audio.audioenginesdk.IAudioEngineSoLoader;
import android.os.SystemClock;
import android.util.Log;

import com.dratalix.audio.audioenginesdk.AEAudioFileDemurer;
import com.dratalix.audio.audioenginesdk.AEAudioRender;
import com.dratalix.audio.audioenginesdk.AECircularBuffer;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.IAEAudioRender;
import com.dratalix.audio.audioenginesdk.effect.AudioTempo;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.threadpool.SubThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AEAudioFilePlayerNew {
   /**
    * Error codes for the listener's onAudioError; the methods below pass the literal values -3, -5
    * and -6 instead of naming these constants.
    */
   public static class AEAudioFilePlayerStatus {
      static final int AUDIO_PLAYER_FILE_ERROR = -3;
      static final int AUDIO_PLAYER_FILE_NOT_EXIT = -5;
      static final int AUDIO_PLAYER_INIT_PLAY_ERROR = -1;
      static final int AUDIO_PLAYER_PLAY_ERROR = -2;
      static final int AUDIO_PLAYER_RUNNING_ERROR = -6;
      static final int AUDIO_PLAYER_START_ERROR = -4;
   }

   /**
    * Named thread whose body is the same decoding runnable that start() hands to the thread pool.
    */
   private class DemurerThread extends Thread {
      public DemurerThread(String name) {
         super(name);
      }

      public void run() {
         AEAudioFilePlayerNew.this.threadRunnable.run();
         return;
      }
   }

   private static final String TAG = "audio_engine_playerNew";
   private static final long THREAD_JOIN_TIMEOUT_MS = 2000L;
   /**
    * Set from the native library load; most public methods return early or return 0 while it is
    * false.
    */
   private boolean isSoLoad_ = false;
   private boolean playing_ = false;
   boolean isFinish = false;
   ByteBuffer inputs_ = null;
   private IAEAudioFilePlayerEven even_;
   /**
    * Base offset added by getCurrentPosition; seekTo sets it and looping resets it to 0.
    */
   private long position_ = 0L;
   boolean isFirstFrame_ = true;
   boolean loop_ = false;
   private int sampleRate_;
   private int channel_;
   /**
    * Count of 2-byte samples across all channels decoded since the last seek or loop; the worker
    * writes it and getCurrentPosition reads it.
    */
   private long playedSampleCount = 0L;
   private AEAudioRender render_;
   private AudioTempo tempo_;
   private DemurerThread demurerThread_;
   private AEAudioFileDemurer demurer_;
   private AECircularBuffer pcmBuffer_;
   /**
    * Volatile because the worker thread reads it while other threads clear it.
    */
   private volatile boolean keepAlive = true;
   /**
    * The worker holds this lock for its whole run, so start() cannot reset the flags until any
    * earlier worker has left its loop.
    */
   private final Object decodeLock_ = new Object();
   private final Object seekLock_ = new Object();
   private Runnable threadRunnable = new Runnable() {
      public void run() {
         // -19 is Android's THREAD_PRIORITY_URGENT_AUDIO, so decoding keeps up with playback.
         android.os.Process.setThreadPriority(-19);
         synchronized(AEAudioFilePlayerNew.this.decodeLock_) {
         while(AEAudioFilePlayerNew.this.keepAlive) {
            // Keeps decoding while more than channel*1024*2*10 bytes are free; for stereo that is
            // 40960 bytes of headroom out of the buffer sized in initWithFilePath.
            while(AEAudioFilePlayerNew.this.keepAlive && AEAudioFilePlayerNew.this.pcmBuffer_.GetFreeSize() > AEAudioFilePlayerNew.this.channel_ * 1024 * 2 * 10) {
               synchronized(AEAudioFilePlayerNew.this.seekLock_) {
               // The read and the buffer write happen under seekLock_, so seekTo can never flush
               // the buffer between them and leave stale data behind.
               byte[] data = AEAudioFilePlayerNew.this.demurer_.readData();
               AEAudioFilePlayerNew player = AEAudioFilePlayerNew.this;
               player.playedSampleCount += (long)(data.length / 2);
               // A short write is only logged; the bytes that did not fit are not retried and are
               // lost.
               if (AEAudioFilePlayerNew.this.pcmBuffer_.Write(data, data.length) != data.length) {
                  Logger.i("audio_engine_playerNew", "pcmBuffer write error");
               }
               if (!AEAudioFilePlayerNew.this.demurer_.isFinish()) {
                  continue;
               }
               // In loop mode the decoder and counters rewind and decoding continues;
               // onAudioFinished fires once per lap.
               if (AEAudioFilePlayerNew.this.loop_) {
                  Logger.i("audio_engine_playerNew", "loop");
                  AEAudioFilePlayerNew.this.position_ = 0L;
                  AEAudioFilePlayerNew.this.demurer_.seekToPosition(0L);
                  AEAudioFilePlayerNew.this.playedSampleCount = 0L;
                  if (AEAudioFilePlayerNew.this.even_ != null) {
                     AEAudioFilePlayerNew.this.even_.onAudioFinished();
                  }
               } else {
                  // Without looping the worker stops, and isFinish lets the render callback report
                  // the end once the buffer runs dry.
                  AEAudioFilePlayerNew.this.keepAlive = false;
                  AEAudioFilePlayerNew.this.isFinish = true;
               }
               }
            }

            if (!AEAudioFilePlayerNew.this.keepAlive) {
               return;
            }

            // buffer is full: wake the renderer and wait until it has consumed some data
            try {
               synchronized(AEAudioFilePlayerNew.this.pcmBuffer_) {
                  AEAudioFilePlayerNew.this.pcmBuffer_.notify();
               }
               synchronized(AEAudioFilePlayerNew.this.pcmBuffer_) {
                  // The 200 ms timeout makes the worker recheck keepAlive even when no notify
                  // arrives.
                  AEAudioFilePlayerNew.this.pcmBuffer_.wait(200L);
               }
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }
         }
      }
   };

   /**
    * If the libraries fail to load, the player stays inert and the listener is never stored.
    */
   public AEAudioFilePlayerNew() {
      boolean loaded = AudioEngineAPI.loadLibrariesOnce((IAudioEngineSoLoader) null);
      this.isSoLoad_ = loaded;
      if (loaded) {
         this.even_ = null;
      }
   }

   public AEAudioFilePlayerNew(IAEAudioFilePlayerEven even) {
      boolean loaded = AudioEngineAPI.loadLibrariesOnce((IAudioEngineSoLoader) null);
      this.isSoLoad_ = loaded;
      if (loaded) {
         this.even_ = even;
      }
   }

   /**
    * Joins for up to timeoutMs in total and retries with the time left after each interrupt; for
    * example, an interrupt at 500 ms of 2000 leads to a second join of about 1500 ms. The
    * interrupt flag is restored afterwards, and the method returns true only if the thread has
    * ended.
    */
   private boolean joinUninterruptibly(Thread thread, long timeoutMs) {
      long remainingMs = timeoutMs;
      long startTime = SystemClock.elapsedRealtime();

      boolean interrupted;
      for(interrupted = false; remainingMs > 0L; ) {
         try {
            thread.join(remainingMs);
            break;
         } catch (InterruptedException e) {
            interrupted = true;
            remainingMs = timeoutMs - (SystemClock.elapsedRealtime() - startTime);
         }
      }

      if (interrupted) {
         Thread.currentThread().interrupt();
      }

      return thread.isAlive() ^ true;
   }

   public long getCurrentPosition() {
      // Multiplication comes before division, so truncation happens only once: 88200 samples at
      // 44100 Hz stereo gives 88200*1000000/88200 = 1000000 plus position_. This needs a
      // successful initWithFilePath, because sampleRate_ and channel_ start at 0.
      return !this.isSoLoad_ ? 0L : this.playedSampleCount * 1000L * 1000L / (long)(this.sampleRate_ * this.channel_) + this.position_;
   }

   public long getDuration() {
      return !this.isSoLoad_ ? 0L : this.demurer_.getFileDuration();
   }

   /**
    * Returns the decoder status; -2 also reports -5 and -1 also reports -3 to the listener, while
    * any other negative status is returned without a callback.
    */
   public int initWithFilePath(String path, boolean loop) throws InterruptedException {
      int result = -1;
      if (!this.isSoLoad_) {
         return -1;
      } else {
         // demurer_ is replaced even when the new file then fails to open.
         this.demurer_ = null;
         AEAudioFileDemurer demurer = new AEAudioFileDemurer();
         this.demurer_ = demurer;
         int status = demurer.initWithFilePath(path);
         if (status < 0) {
            if (status != -2) {
               result = status;
               if (status == -1) {
                  IAEAudioFilePlayerEven even = this.even_;
                  result = status;
                  if (even != null) {
                     even.onAudioError(-3);
                     result = status;
                  }
               }
            } else {
               IAEAudioFilePlayerEven even = this.even_;
               result = status;
               if (even != null) {
                  even.onAudioError(-5);
                  result = status;
               }
            }
         } else {
            this.sampleRate_ = this.demurer_.getSampleRate();
            int channel = this.demurer_.getChannel();
            this.channel_ = channel;
            // Holds two seconds of 16-bit audio: 44100*2*2*2 = 352800 bytes for stereo.
            this.pcmBuffer_ = new AECircularBuffer(this.sampleRate_ * 2 * channel * 2);
            this.tempo_ = new AudioTempo(this.sampleRate_, this.channel_);
            this.loop_ = loop;
            StringBuilder builder = new StringBuilder();
            builder.append("samplerate:");
            builder.append(this.sampleRate_);
            builder.append(",channel:");
            builder.append(this.channel_);
            Log.i("audio_engine_playerNew", builder.toString());
            result = status;
         }

         return result;
      }
   }

   public void onAudioMixError() {
      IAEAudioFilePlayerEven even = this.even_;
      if (even != null) {
         even.onAudioError(-6);
      }

   }

   public void onAudioMixFinished() {
      IAEAudioFilePlayerEven even = this.even_;
      if (even != null) {
         even.onAudioFinished();
      }

   }

   /**
    * Only gates the render callback, which then returns 0 bytes; the worker keeps filling the
    * buffer until it is full.
    */
   public void pause() {
      if (this.isSoLoad_) {
         this.playing_ = false;
         Logger.i("audio_engine_playerNew", "pause");
      }
   }

   public void play() {
      if (this.isSoLoad_) {
         this.playing_ = true;
         Logger.i("audio_engine_playerNew", "play");
      }
   }

   /**
    * Under seekLock_ the decoder jump, the flush of already-decoded audio and the counter reset
    * appear atomic to the worker; this needs a prior successful initWithFilePath.
    */
   public void seekTo(long position) {
      synchronized(this.seekLock_) {
         this.position_ = position;
         this.demurer_.seekToPosition(position);
         this.pcmBuffer_.Flush();
         this.playedSampleCount = 0L;
      }
   }

   public boolean setPlayRatio(float ratio) {
      return !this.tempo_.setTempo(ratio) ? false : true;
   }

   public void setVolume(float volume) {
      if (this.isSoLoad_) {
         ;
      }
   }

   /**
    * Order matters: stop the old worker, wait on decodeLock_ for it to exit before resetting
    * flags, start a new worker, seek to position_, and only then replace the renderer.
    */
   public void start() throws InterruptedException {
      if (this.isSoLoad_) {
         this.stopThread();
         synchronized(this.decodeLock_) {
            this.keepAlive = true;
            this.isFinish = false;
         }
         ThreadPool.getInstance().createSubBizThread(SubThreadBiz.AudioEngine, this.threadRunnable);
         Logger.i("audio_engine_playerNew", "thread pool");
         this.demurer_.seekToPosition(this.position_);
         if (this.render_ != null) {
            this.render_.stopPlay();
         }

         // The renderer gets the same channel*1024*2*10 byte size that the worker keeps free in
         // pcmBuffer_.
         this.render_ = new AEAudioRender(this.sampleRate_, this.channel_, false, this.channel_ * 1024 * 2 * 10);
         StringBuilder builder = new StringBuilder();
         builder.append("sampleRate:");
         builder.append(this.sampleRate_);
         builder.append(",channel:");
         builder.append(this.channel_);
         Logger.i("audio_engine_playerNew", builder.toString());
         this.render_.setUpDataCallback(new IAEAudioRender() {
            public int onAudioRenderData(ByteBuffer buffer) {
               int result = 0;
               if (AEAudioFilePlayerNew.this.playing_) {
                  if (AEAudioFilePlayerNew.this.isFirstFrame_) {
                     AEAudioFilePlayerNew.this.isFirstFrame_ = false;
                     if (AEAudioFilePlayerNew.this.even_ != null) {
                        AEAudioFilePlayerNew.this.even_.onAudioStart();
                     }
                  }

                  // Each pull is 2048*channel bytes, or 1024 16-bit frames, for example 4096 bytes
                  // for stereo; the array is reallocated only when that size changes.
                  int inputSize = 2048 * AEAudioFilePlayerNew.this.channel_;
                  if (AEAudioFilePlayerNew.this.inputs_ == null || AEAudioFilePlayerNew.this.inputs_.capacity() != inputSize) {
                     AEAudioFilePlayerNew.this.inputs_ = ByteBuffer.allocate(inputSize);
                  }

                  // When Read returns false, nothing is put into the renderer's buffer on this
                  // call.
                  boolean read = AEAudioFilePlayerNew.this.pcmBuffer_.Read(AEAudioFilePlayerNew.this.inputs_.array(), AEAudioFilePlayerNew.this.inputs_.capacity());
                  if (read) {
                     ByteBuffer processed = AEAudioFilePlayerNew.this.tempo_.process(AEAudioFilePlayerNew.this.inputs_);
                     ((Buffer) buffer).rewind();
                     buffer.put(processed);
                     result = processed.limit();
                     synchronized(AEAudioFilePlayerNew.this.pcmBuffer_) {
                        // Wakes the worker now that space has been freed.
                        AEAudioFilePlayerNew.this.pcmBuffer_.notify();
                     }
                  } else if (AEAudioFilePlayerNew.this.isFinish) {
                     if (AEAudioFilePlayerNew.this.even_ != null) {
                        AEAudioFilePlayerNew.this.even_.onAudioFinished();
                        result = -1;
                     }
                  } else {
                     Logger.i("audio_engine_playerNew", "pcmBuffer read fail");
                  }
               }

               return result;
            }
         });
         this.render_.starPlay();
         this.playing_ = true;
         // Waits up to 200 ms for the worker's first notify so that some audio is buffered; an
         // InterruptedException propagates to the caller.
         synchronized(this.pcmBuffer_) {
            this.pcmBuffer_.wait(200L);
         }
      }

   }

   public void stop() {
      if (this.isSoLoad_) {
         // Always clears keepAlive; only joins when demurerThread_ is set, and the renderer is
         // stopped either way.
         this.stopThread();
         if (this.demurerThread_ != null) {
            this.stopThread();
            if (!this.joinUninterruptibly(this.demurerThread_, 2000L)) {
               Logger.e("audio_engine_playerNew", "Join of AudioTrackThread timed out.");
            }

            this.demurerThread_ = null;
         }

         // Nulling the renderer means the next start() builds a fresh one.
         if (this.render_ != null) {
            this.render_.stopPlay();
            this.render_ = null;
         }

      }
   }

   /**
    * Only clears the flag; the worker sees it at its next loop check, which can be up to its 200
    * ms wait away.
    */
   public void stopThread() {
      this.keepAlive = false;
   }
}
