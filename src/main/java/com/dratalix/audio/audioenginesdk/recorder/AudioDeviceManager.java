/*
 * Thin wrapper around the system AudioManager taken from the given context, exposing the current
 * audio mode and speakerphone routing.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.content.Context;
import android.media.AudioManager;

/** AudioManager 系统服务 */
public class AudioDeviceManager {

	private static final String TAG = "audio_engine_device_mgr";
	private final AudioManager audioManager;

	/**
	 * The context must return an AudioManager for AUDIO_SERVICE; every later call goes through
	 * that instance.
	 */
	public AudioDeviceManager(Context context) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	public int getMode(){
		return audioManager.getMode();
	}

	/** 语音使用扬声器 */
	public void setSpeakerphoneOn(boolean on) {
		audioManager.setSpeakerphoneOn(on);
	}
}
