/*
 * Sound-pool interface backed by a single multi-file mixer: load gives each sound an increasing
 * integer id starting at 10001 and records its path, and play starts mixing that id. Two config
 * flags, read once per instance, change the flow: lazy load defers opening a file until play, and
 * pause-thread pauses the mixer thread when every file has finished and resumes it on play.
 * createSoundPool must run before load or play because it creates the mixer and the id map.
 * setOnLoadCompleteListener must come before load, which calls the listener directly on success.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import com.dratalix.audio.audioenginesdk.IAudioEngineSoLoader;
import com.dratalix.audio.audio_engine_interface.IPDDSoundPool;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.dratalix.audio.audioenginesdk.AudioFileMixer;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pdd_av_foundation.tronav.TronAvLoader;

import java.io.FileDescriptor;
import java.util.HashMap;
import java.util.Map;

public class AESoundPool implements IPDDSoundPool {
   private static String TAG = "audio_engine_sound_pool";
   private IPDDSoundPool.OnLoadCompleteListener loadCompleteCallback;
   private AudioMultiFilesPlayer audioFileMixer_;
   private Map<Integer, String> mapFileId;
   /**
    * Flag values are read from config when the instance is created and do not change afterwards.
    */
   private boolean mAbPauseThread = BoolConfigShell.getInstance().getBoolean("ab_sound_pool_pause_thread_6300", true);
   private boolean mAbLazyLoad = BoolConfigShell.getInstance().getBoolean("ab_sound_pool_lazy_load_6300", false);
   private boolean mabLoadTronAvX = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_audio_engine_load_tronavx_6710", "false"));
   private boolean isSoLoad_;
   private boolean isTronSoLoad_ = false;
   /**
    * Pre-incremented before each use, so the first id handed out is 10001.
    */
   private int fileIndexCounter = 10000;
   private IAudioMixEvent audioMixEvent = null;
   private Object objectLock = new Object();

   public AESoundPool() {
      boolean loaded = AudioEngineAPI.loadLibrariesOnce((IAudioEngineSoLoader) null);
      this.isSoLoad_ = loaded;
      StringBuilder builder = new StringBuilder();
      builder.append("is audio_engine.so load:");
      builder.append(this.isSoLoad_);
      builder.append(this);
      Logger.i(TAG, builder.toString());
   }

   public void autoPause() {
      StringBuilder builder = new StringBuilder();
      builder.append("auto pause");
      builder.append(this);
      Logger.i(TAG, builder.toString());
      if (this.audioFileMixer_ != null) {
         this.audioFileMixer_.pause();
      }

   }

   public void autoResume() {
      StringBuilder builder = new StringBuilder();
      builder.append("auto resume");
      builder.append(this);
      Logger.i(TAG, builder.toString());
      if (this.audioFileMixer_ != null) {
         this.audioFileMixer_.play();
      }

   }

   public void createSoundPool(int maxStreams, int streamType, int quality) {
      if (this.mAbPauseThread) {
         Logger.i(TAG, "smAbPauseThread");
         // A mix listener exists only under the pause-thread flag; otherwise the mixer receives
         // null.
         this.audioMixEvent = new IAudioMixEvent() {
            public void onAudioMixError() {
            }

            public void onAudioMixFinished() {
               Logger.i(AESoundPool.TAG, "soundPool all file finish");
               // Pauses the mixer thread until play calls resumeThread; in lazy mode it also drops
               // every file, so the next play reopens the file from its recorded path.
               AESoundPool.this.audioFileMixer_.pauseThread();
               if (AESoundPool.this.mAbLazyLoad) {
                  AESoundPool.this.audioFileMixer_.removeAllFiles();
               }

            }

            public void onAudioMixLoop() {
            }

            public void onAudioMixStart() {
            }
         };
      }

      this.audioFileMixer_ = new AudioMultiFilesPlayer(this.audioMixEvent);
      this.audioFileMixer_.startAudioMix(false);
      this.mapFileId = new HashMap<>();
   }

   /**
    * Returns true only when the base library is loaded, the optional tronavx fetch succeeds (when
    * that flag is on) and the soft decoder is ready. Once true, isTronSoLoad_ is never cleared.
    */
   public boolean isTronAVReady() {
      if (AudioEngineAPI.isTronAVSoLoaded()) {
         Logger.i(TAG, "mIsABUseAESoundPool isTronAVSoLoaded");
         if (this.mabLoadTronAvX) {
            boolean tronAvxLoaded = TronAvLoader.fetchTronavx();
            StringBuilder builder = new StringBuilder();
            builder.append("loadTronAVXOnce:");
            builder.append(tronAvxLoaded);
            Logger.i(TAG, builder.toString());
            if (!tronAvxLoaded) {
               return false;
            }
         }

         if (AudioFileMixer.isSoftDecoderReady()) {
            this.isTronSoLoad_ = true;
            Logger.i(TAG, "iPDDSoundPoolClass = tronAv so isSoftDecoderReady true");
         } else {
            Logger.i(TAG, "iPDDSoundPoolClass = tronAv so isSoftDecoderReady false");
         }
      } else {
         Logger.i(TAG, "isTronAVSoLoaded false");
      }

      return this.isTronSoLoad_;
   }

   /**
    * The descriptor is only logged; loading goes by path. The method returns -1 without the
    * library, but otherwise an id is used up even when the load fails, and then no callback fires.
    */
   public int load(FileDescriptor descriptor, String path, long offset, long length, int priority) {
      StringBuilder builder = new StringBuilder();
      builder.append("load path:");
      builder.append(path);
      builder.append(",fd:");
      builder.append(descriptor);
      Logger.i(TAG, builder.toString());
      if (!this.isSoLoad_) {
         return -1;
      } else {
         int fileId = this.fileIndexCounter + 1;
         this.fileIndexCounter = fileId;
         if (this.mAbLazyLoad) {
            Map<Integer, String> fileIds = this.mapFileId;
            Integer key = Integer.valueOf(fileId);
            fileIds.put(key, path);
            this.loadCompleteCallback.onLoadComplete(this, fileId, 0);
         } else if (this.audioFileMixer_.loadAudioFile(path, fileId, false, true) == 0 && path != null) {
            Map<Integer, String> fileIds = this.mapFileId;
            Integer key = Integer.valueOf(fileId);
            fileIds.put(key, path);
            this.loadCompleteCallback.onLoadComplete(this, fileId, 0);
         }

         return fileId;
      }
   }

   /**
    * Same flow as the descriptor overload, but without the library check or the null-path check.
    */
   public int load(String path, int priority) {
      int fileId = this.fileIndexCounter + 1;
      this.fileIndexCounter = fileId;
      if (this.mAbLazyLoad) {
         Map<Integer, String> fileIds = this.mapFileId;
         Integer key = Integer.valueOf(fileId);
         fileIds.put(key, path);
         this.loadCompleteCallback.onLoadComplete(this, fileId, 0);
      } else if (this.audioFileMixer_.loadAudioFile(path, fileId, false, true) == 0) {
         Map<Integer, String> fileIds = this.mapFileId;
         Integer key = Integer.valueOf(fileId);
         fileIds.put(key, path);
         this.loadCompleteCallback.onLoadComplete(this, fileId, 0);
      }

      StringBuilder builder = new StringBuilder();
      builder.append("load path:");
      builder.append(path);
      builder.append(",fileId:");
      builder.append(fileId);
      Logger.i(TAG, builder.toString());
      return fileId;
   }

   public int play(int soundId, float leftVolume, float rightVolume, int priority, int loop, float rate) {
      StringBuilder builder = new StringBuilder();
      builder.append("play soundId:");
      builder.append(soundId);
      builder.append(",ab:");
      Logger.i(TAG, builder.toString());
      if (this.mAbLazyLoad) {
         // In lazy mode the file is opened now from the stored path; a failure is only logged and
         // mixing is still started.
         String path = (String)this.mapFileId.get(Integer.valueOf(soundId));
         int status = this.audioFileMixer_.loadAudioFile(path, soundId, false, true);
         if (status != 0) {
            StringBuilder errorBuilder = new StringBuilder();
            errorBuilder.append("status != 0 play soundId:");
            errorBuilder.append(soundId);
            errorBuilder.append(",path:");
            errorBuilder.append(path);
            Logger.i(TAG, errorBuilder.toString());
         }
      }

      this.audioFileMixer_.startFileMix(soundId);
      StringBuilder statusBuilder = new StringBuilder();
      statusBuilder.append("play status:");
      statusBuilder.append(soundId);
      Logger.i(TAG, statusBuilder.toString());
      if (this.mAbPauseThread) {
         this.audioFileMixer_.resumeThread();
      }

      return soundId;
   }

   public void release() {
      StringBuilder builder = new StringBuilder();
      builder.append("release");
      builder.append(this);
      Logger.i(TAG, builder.toString());
      if (this.audioFileMixer_ != null) {
         this.audioFileMixer_.stopAudioMix();
      }
   }

   public void setOnLoadCompleteListener(IPDDSoundPool.OnLoadCompleteListener listener) {
      Logger.i(TAG, "setOnLoadCompleteListener");
      this.loadCompleteCallback = listener;
   }

   /**
    * Removes the id from the mixer but keeps its path, so only lazy mode reopens it on a later
    * play.
    */
   public void stop(int fileId) {
      StringBuilder builder = new StringBuilder();
      builder.append("stop fileId:");
      builder.append(fileId);
      Logger.i(TAG, builder.toString());
      if (this.audioFileMixer_ != null) {
         this.audioFileMixer_.removeFileId(fileId);
      }

   }

   public void unload(int soundId) {
   }
}
