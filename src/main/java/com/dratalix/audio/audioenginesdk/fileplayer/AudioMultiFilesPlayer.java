/*
 * Plays and mixes audio files by connecting an AudioFileMixDataProbe, which loads files and mixes
 * them, to an AudioPlayer that pulls mixed PCM from it. startAudioMix builds the player. Its
 * callback counts played samples, from which the position getters work out a playback position,
 * and when publishing is on it also forwards each buffer to AudioEngineSession. seekTo and
 * stopAudioMix reset the shared sample counters. When the new-loop flag is on, looping is done in
 * the finish callback by seeking back and replaying, not inside the probe.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.os.SystemClock;

import com.dratalix.audio.audioenginesdk.enginesession.AudioEngineSession;
import com.dratalix.audio.audioenginesdk.stream.ImRtcBase;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

import java.nio.ByteBuffer;

public class AudioMultiFilesPlayer {


    /**
     * Result codes for the load methods. startAudioMix can also pass back whatever code the
     * player's initPlay or startPlay returns.
     */
    public static final int AUDIO_MIX_OK = 0;
    public static final int AUDIO_MIX_INIT_PLAY_ERROR = 1;
    public static final int AUDIO_MIX_PLAY_ERROR = 2;
    public static final int AUDIO_MIX_ADD_FILE_ERROR = 3;
    public static final int AUDIO_MIX_START_MIX_ERROR = 4;
    public static final int AUDIO_MIX_ADD_FILE_NOT_EXIT = 5;
    public static final int AUDIO_MIX_FILE_ID_NOT_EXIST = 6;

    private final String TAG = "audio_engine AMix";


    private AudioPlayer audioPlayer;

    private int sampleRate = 44100;
    private int channels = 1;
    /**
     * Counts samples played since the last seek or stop, across loops as well. The finish callback
     * resets only playedSampleCountNew.
     */
    private long playedSampleCount = 0;

    private long playedSampleCountNew = 0;

    /**
     * Set to the playTime of the last seek, and added as-is in front of the sample-derived offset
     * in both position getters.
     */
    private long baseTime = 0;
    private AudioFileMixDataProbe audioDataProbe;
    private boolean isRunning = false;
    private IAudioMixEvent event;

    // 为true时暂停/恢复同时作用于混音数据源
    public boolean mIsAbPauseResume = true;

    private static final float DEFAULT_VOLUME = 1.0f;

    // 播放倍速
    public float _playerTempo = 1;

    // 倍速
    private boolean mAbPlayerTempo = true;
    /**
     * When true, looping is done by the finish callback (mLoop) and the probe is asked not to
     * loop. Read from config with a default of false.
     */
    private boolean mAbPlayerNewLoop = true;

    private boolean mLoop = false;

    // 播放的时长
    private long mDuration = 0;


    public AudioMultiFilesPlayer() {
        audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        event = null;
        // Both flags come from experiment config. The tempo flag defaults to true, while the
        // new-loop flag defaults to false.
        mAbPlayerTempo = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_file_player_ration_6930", "true"));
        mAbPlayerNewLoop = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_file_player_loop_6940", "false"));
        Logger.i(TAG,"ration_6930:"+mAbPlayerTempo +",loopAb:"+mAbPlayerNewLoop);
    }


    public AudioMultiFilesPlayer(IAudioMixEvent audioMixEvent) {
        audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        event = audioMixEvent;
        mAbPlayerTempo = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_file_player_ration_6930", "true"));
        mAbPlayerNewLoop = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_ae_file_player_loop_6940", "false"));
        Logger.i(TAG,"ration_6930:"+mAbPlayerTempo +",loopAb:"+mAbPlayerNewLoop);
    }

    public synchronized long getCurrentPositionUs() {
        if (audioPlayer != null) {
            return audioPlayer.getCurrentPositionUs();
        }
        return 0L;
    }

    /**
     * fileId is ignored; the probe's getFileDuration is returned. The value is cached in mDuration
     * for getFilePlayerPositionNew, and is 0 when there is no probe.
     */
    public synchronized long getDuration(int fileId) {
        long duration = 0L;
        if (audioDataProbe != null) {
            duration = audioDataProbe.getFileDuration();
        }
        mDuration = duration;
        return duration;
    }

    public boolean usingPositionNew() {
        return mAbPlayerNewLoop;
    }
    public long getFilePlayerPosition() {
        // Turns played samples into an offset scaled by one million over sampleRate*channels. At
        // 44100 Hz mono, 44100 samples add 1,000,000 to baseTime.
        long position = baseTime +  playedSampleCount * 1000L * 1000 / (sampleRate * channels) ;
        return position;
    }

    public long getFilePlayerPositionNew() {
        long position;
        // With the new-loop flag off, the counter is wrapped by mDuration before conversion, since
        // the probe loops by itself and the counter never resets.
        if (!mAbPlayerNewLoop) {
            // 防止mDuration为0
            if (mDuration == 0) {
                getDuration(0);
            }
            if (mDuration != 0) {
                position = baseTime +  playedSampleCountNew % mDuration * 1000L * 1000 / (sampleRate * channels) ;
            } else {
                position = baseTime +  playedSampleCountNew * 1000L * 1000 / (sampleRate * channels) ;
            }
        } else {
            position = baseTime +  playedSampleCountNew * 1000L * 1000 / (sampleRate * channels) ;
        }
        return position;
    }

    /**
     * Loads a file with probe looping always off. A status of -2 maps to
     * AUDIO_MIX_ADD_FILE_NOT_EXIT and any other negative status maps to AUDIO_MIX_ADD_FILE_ERROR.
     * On success the file's volume is reset to 1.0.
     */
    public synchronized int loadAudioFile(String filePath, int fileId, boolean preload) {
            if (audioDataProbe == null) {
                audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
            }
            int status = audioDataProbe.loadFile(filePath, fileId, false, preload);
            if (status < 0) {
                Logger.i(TAG, "loadAudioFile status:" + status);
                if(status == -2) {
                    return AUDIO_MIX_ADD_FILE_NOT_EXIT;
                }
                return AUDIO_MIX_ADD_FILE_ERROR;
            }
        audioDataProbe.setVolume(fileId, DEFAULT_VOLUME);
            return AUDIO_MIX_OK;
    }

    public synchronized void removeFileId(int fileId) {
        if (audioDataProbe != null) {
            audioDataProbe.removeFile(fileId);
        }
    }

    public synchronized void removeAllFiles() {
        if (audioDataProbe != null) {
            audioDataProbe.removeAllFiles();
        }
    }


    public synchronized void setVolume(int fileId, float volume) {
        if (audioDataProbe != null) {
            audioDataProbe.setVolume(fileId, volume);
        }
    }


    /**
     * Pauses the player, and pauses the probe only when mIsAbPauseResume is true. pauseThread, by
     * contrast, always pauses the probe.
     */
    public synchronized void pause() {
        if (audioPlayer == null)
            return;
        audioPlayer.pause();
        if(mIsAbPauseResume) {
            if (audioDataProbe != null) {
                audioDataProbe.pause();
            }
        }
    }

    public synchronized void pauseThread() {
        if (audioPlayer == null)
            return;
        audioPlayer.pauseThread();
        if(audioDataProbe != null) {
            audioDataProbe.pause();
        }
    }

    public synchronized void resumeThread() {
        if (audioPlayer == null)
            return;
        audioPlayer.resumeThread();
        if(audioDataProbe != null) {
            audioDataProbe.resume();
        }
    }

    /**
     * Does nothing before startAudioMix has created a player. The probe is resumed only when
     * mIsAbPauseResume is true.
     */
    public synchronized void play() {
        if (audioPlayer == null)
            return;
        audioPlayer.play();

        if(mIsAbPauseResume) {
            if (audioDataProbe != null) {
                audioDataProbe.resume();
            }
        }
    }


    public synchronized void seekTo(int fileId, long playTime) {
        if (audioDataProbe != null) {
            // 为0 是反复播放的过程
        if (playTime == 0 && mAbPlayerNewLoop) {
            audioDataProbe.startFileMixer(fileId);
            audioDataProbe.seekTo(fileId, playTime);
        } else {
            audioDataProbe.seekTo(fileId, playTime);
        }
        this.baseTime = playTime;
        // Zeroing both counters makes the position restart from the new baseTime.
        playedSampleCount = 0L;
        playedSampleCountNew = 0L;

        }
    }

    /**
     * Not synchronized. It only has an effect in new-loop mode, where the finish callback reads
     * it.
     */
    public void setLoop(boolean loop) {
        mLoop = loop;
        Logger.i(TAG, "setLoop:"+loop);
    }


    /**
     * The tempo is stored even when the probe rejects it, and scales the sample counting when
     * mAbPlayerTempo is on. Returns false when there is no probe.
     */
    public synchronized boolean setPlayRatio(int fileId, float playerTempo) {
        if (audioDataProbe != null) {
            _playerTempo = playerTempo;
            // 设置倍速
            return audioDataProbe.setPlayRatio(fileId, playerTempo);
        }
        return false;
    }

    public synchronized int startAudioMix(boolean publish) {
        Logger.i(TAG, "startAudioMix:" + publish);
        // Repeated calls while running do nothing. After a failed initPlay, isRunning stays false,
        // so calling again retries.
        if (isRunning) {
            Logger.i(TAG, "running");
            return AUDIO_MIX_OK;
        }
        if (audioDataProbe == null) {
            audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        }

        audioDataProbe.startMixer();
        if (publish) {
            AudioEngineSession.shareInstance().startMixPlayerData(false);
        } else {
            AudioEngineSession.shareInstance().stopMixPlayerData(false);
        }

        // Any earlier player is stopped before a new one is built on the same probe.
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
        }
        audioPlayer = new AudioPlayer(audioDataProbe, false);
        int ret = audioPlayer.initPlay(sampleRate, channels);
        if (ret != 0) {
            return ret;
        }
        int status = audioPlayer.startPlay(new PlayDataCallback() {
            @Override
            public void onPlayDataCallback(ByteBuffer byteBuffer) {
                // With mAbPlayerTempo on, the byte count is scaled by tempo, and halving it treats
                // each sample as two bytes. For example, a 4096-byte buffer at tempo 1.5 becomes
                // 6144, adding 3072 samples to each counter.
                int length  = byteBuffer.capacity();
                if (mAbPlayerTempo) {
                    length = (int) (length*_playerTempo);
                }
                playedSampleCount += length / 2;
                playedSampleCountNew += length / 2;
                if (publish) {
                    ImRtcBase.RtcAudioFrame frame = new ImRtcBase.RtcAudioFrame(byteBuffer, byteBuffer.capacity(), sampleRate, channels, 2, SystemClock.elapsedRealtime());
                    AudioEngineSession.shareInstance().inputAudioFromOtherSource(frame);
                }
            }


            @Override
            public void onPlayDataError() {
                if (event != null) {
                    event.onAudioMixError();
                }

            }

            @Override
            public void onPlayDataFinished() {
                // In new-loop mode with mLoop set, the loop is rebuilt under this object's lock.
                // The player is paused, file id 0 is restarted and seeked to 0, baseTime and
                // playedSampleCountNew are cleared, and then playback resumes before
                // onAudioMixLoop fires. Without mLoop, or in the old mode, only onAudioMixFinished
                // is reported.
                if (mAbPlayerNewLoop) {
                    if (mLoop) {
                        synchronized (AudioMultiFilesPlayer.this) {
                        pause();
                        if (audioDataProbe != null) {
                            audioDataProbe.startFileMixer(0);
                            audioDataProbe.seekTo(0, 0);
                            baseTime = 0;
                            playedSampleCountNew = 0;
                        }
                        play();
                        }
                        Logger.i(TAG, "onPlayDataFinished seek to 0");
                        if (event != null) {
                            event.onAudioMixLoop();
                        }
                    } else if (event != null) {
                        event.onAudioMixFinished();
                    }
                } else {
                    if (event != null) {
                        event.onAudioMixFinished();
                    }
                }
            }

            @Override
            public void onPlayerStart() {
                if (event != null) {
                    event.onAudioMixStart();
                }
            }

        });
        isRunning = true;
        return status;
    }

    public synchronized void startFileMix(int fileId) {
        if (audioDataProbe != null) {
            audioDataProbe.startFileMixer(fileId);
        }
    }

    /**
     * Releases the player and the probe, and resets the timing state. Until a load or
     * startAudioMix creates a new probe, the volume, seek and file calls do nothing.
     */
    public synchronized void stopAudioMix() {
        if (audioPlayer != null) {
            audioPlayer.stopPlay();
            audioPlayer = null;
        }
        isRunning = false;

        if (audioDataProbe != null) {
            audioDataProbe.stopMixer();
            audioDataProbe = null;
        }
        baseTime = 0L;
        playedSampleCount = 0L;
        playedSampleCountNew = 0L;
    }

    /**
     * 加载音频文件
     * @param filePath 文件路径
     * @param fileId 文件ID
     * @param loop 是否循环播放
     * @param preload 是否预加载
     * @return 状态码
     */
    public synchronized int loadAudioFile(String filePath, int fileId, boolean loop, boolean preload) {
        // Loads a file and, unlike the three-argument overload, honours a loop request. A null
        // path returns a raw -1 rather than one of the AUDIO_MIX_ codes.
        Logger.i(TAG, "file path is：" + filePath);
        if (filePath == null) {
            return -1;
        }

        if (audioDataProbe == null) {
            audioDataProbe = new AudioFileMixDataProbe(sampleRate, channels);
        }

        boolean canLoop = loop;
        // In new-loop mode the loop request is stored in mLoop and the probe gets false. This
        // stops the probe and the finish callback from both looping the same file.
        if (mAbPlayerNewLoop) {
            // 新的循环方式，由播放结束回调控制循环
            mLoop = loop;
            canLoop = false;
        }

        int status = audioDataProbe.loadFile(filePath, fileId, canLoop, preload);
        if (status < 0) {
            Logger.i(TAG, "loadAudioFile status:" + status);
            if(status == -2) {
                return AUDIO_MIX_ADD_FILE_NOT_EXIT;
            }
            return AUDIO_MIX_ADD_FILE_ERROR;
        }
        audioDataProbe.setVolume(fileId, DEFAULT_VOLUME);
        return AUDIO_MIX_OK;
    }
}
