/*
 * Wraps an AEAudioFilePlayer for playing local audio files. The player is built in the constructor
 * with an event listener that sets the playing flag to true only when the engine reports a start.
 * That listener clears the flag on error or finish, and stop() and pause() clear it too. Error and
 * start events are passed on to whichever listeners were registered, if any. The paused flag
 * decides whether play() resumes or starts.
 */
package com.valdanor.pdd_av_foundation.playcontrol.controller;

import android.text.TextUtils;

import com.dratalix.audio.audioenginesdk.fileplayer.AEAudioFilePlayer;
import com.dratalix.audio.audioenginesdk.fileplayer.IAEAudioFilePlayerEven;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.io.File;

public class AudioEngineProxy implements PlayerCallbacks {
    /**
     * Matched with a case-sensitive endsWith, so a path ending in ".MP3" is not playable.
     */
    public static String AUDIO_SUFFIX = ".mp3";
    private boolean playing = false;
    private boolean paused = false;
    private AEAudioFilePlayer audioPlayer;

    private PlayerCallbacks.ErrorListener errorListener;
    private PlayerCallbacks.StartListener startListener;

    private IAEAudioFilePlayerEven audioListener = new IAEAudioFilePlayerEven() {
        @Override
        public void onAudioError(int i) {
            playing = false;
            if (errorListener != null) {
                errorListener.onError(i);
            }
        }

        @Override
        public void onAudioFinished() {
            playing = false;
        }

        @Override
        public void onAudioStart() {
            playing = true;
            if (startListener != null) {
                startListener.onStart();
            }
        }
    };

    public AudioEngineProxy() {
        audioPlayer = new AEAudioFilePlayer(audioListener);
        PlayerLogger.i("AudioEngineProxy", "", "init");
    }

    /**
     * True only for a non-empty path that ends with AUDIO_SUFFIX and names an existing file; for
     * example "/a/b.mp3" that is missing on disk gives false.
     */
    public static boolean isPlayableFile(String file) {
        return !TextUtils.isEmpty(file)
                && file.endsWith(AUDIO_SUFFIX)
                && NullSafeOps.safeFileExists(new File(file));
    }

    public void stop() {
        audioPlayer.stop();
        playing = false;
        paused = false;

    }

    /**
     * Returns -1 for a null or empty path without touching the player; otherwise returns the
     * player's own result.
     */
    public int openFile(String path, boolean outputMute) {
        if (TextUtils.isEmpty(path)) {
            return -1;
        }
        return audioPlayer.initWithFilePath(path, outputMute);
    }


    /**
     * After pause() the player is resumed with play(); otherwise it is started fresh. paused is
     * cleared by stop(), so a call after stop() starts fresh.
     */
    public void play() {
        if (paused) {
            audioPlayer.play();
        } else {
            audioPlayer.start();
        }

    }

    public void pause() {
        audioPlayer.pause();
        playing = false;
        paused = true;
    }

    public boolean isPlaying() {
        return playing;
    }

    /**
     * Integer division by 1000 truncates, so a player value of 2500 gives 2.
     */
    public long getPosition() {

        return audioPlayer.getCurrentPosition() / 1000;
    }

    public long getDuration() {
        return audioPlayer.getDuration() / 1000;
    }


    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public void setStartListener(StartListener startListener) {
        this.startListener = startListener;
    }
}
