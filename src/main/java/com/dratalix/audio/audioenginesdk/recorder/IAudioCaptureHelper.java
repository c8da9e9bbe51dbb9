/*
 * Contract for a capture helper that starts, stops, restarts and releases capture, controls muting
 * and silent capture, and reports timestamps and hardware AEC state.
 */
package com.dratalix.audio.audioenginesdk.recorder;

public interface IAudioCaptureHelper {
	void enableMuteAudioMorkCapture(boolean enableMuteAudio);
	void flush();
	long getPTSUs();
	boolean hasOpenHwAec();
	boolean isMute();
	void reStartAudio(boolean restart);
	void release();
	void setMute(boolean newMute);
	void start();
	void start(AudioConfiguration configuration, boolean disableAec);
	void stop();
}
