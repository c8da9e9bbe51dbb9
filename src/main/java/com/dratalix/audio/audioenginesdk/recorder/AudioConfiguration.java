/*
 * Immutable audio capture and encoding settings produced by a Builder. The defaults are 44100 Hz,
 * 16-bit PCM, mono input, AAC LC, ADTS 0 and bitrate bounds of 64 and 96. Every value is fixed at
 * build time except the AV-sync flag, which stays mutable through setUseAVSync. toString reports
 * the built values for logging.
 */
package com.dratalix.audio.audioenginesdk.recorder;

import android.media.AudioFormat;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.valdanor.core.log.Logger;

public final class AudioConfiguration {

	private static final String TAG = "AudioConfiguration";
	/**
	 * Bitrate bounds are stored and returned as given; the code applies no unit conversion or
	 * range check.
	 */
	public static final int DEFAULT_MIN_BPS = 64;
	public static final int DEFAULT_MAX_BPS = 96;

	public static final int DEFAULT_FREQUENCY = 44100;
	public static final int DEFAULT_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
	public static final int DEFAULT_CHANNEL_COUNT = 1;

	public static final int DEFAULT_ADTS = 0;
	public static final String DEFAULT_MIME = MediaFormat.MIMETYPE_AUDIO_AAC;
	public static final int DEFAULT_AAC_PROFILE = MediaCodecInfo.CodecProfileLevel.AACObjectLC;

	/**
	 * Default channel mask for capture, distinct from channelCount, which is a plain count.
	 */
	public static final int DEFAULT_AUDIO_CHANNEL = AudioFormat.CHANNEL_IN_MONO;

	public static final boolean DEFAULT_AEC = false;
	private final int minBps;
	private final int maxBps;
	private final int frequency;
	private final int encodeBitSize;
	private final int channelCount;
	private final int adts;
	private final String mime;
	private final int aacProfile;
	private final int audioChannel;
	/**
	 * The only mutable field. It defaults to false, no Builder setter exists for it, and it is not
	 * included in toString.
	 */
	private boolean mIsUseAVSync;


	/**
	 * Copies primitive and String values, so later changes to the same Builder leave an already
	 * built instance untouched.
	 */
	private AudioConfiguration(Builder builder) {
		minBps = builder.minBps;
		maxBps = builder.maxBps;
		frequency = builder.frequency;
		// Holds whatever setEncodeBitSize received; by default this is the AudioFormat encoding
		// constant, not a bit count.
		encodeBitSize = builder.encoding;
		channelCount = builder.channelCount;
		adts = builder.adts;
		mime = builder.mime;
		aacProfile = builder.aacProfile;
		audioChannel = builder.audioChannel;
	}

	/**
	 * Equivalent to building with every Builder default listed above.
	 */
	public static AudioConfiguration createDefault() {
		return new Builder().build();
	}

	public int getAacProfile() {
		return aacProfile;
	}

	public int getAdts() {
		return adts;
	}

	public int getAudioChannel() {
		return audioChannel;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public int getEncodeBitSize() {
		return encodeBitSize;
	}

	public int getFrequency() {
		return frequency;
	}

	public int getMaxBps() {
		return maxBps;
	}

	public String getMime() {
		return mime;
	}

	public int getMinBps() {
		return minBps;
	}

	public boolean isUseAVSync() {
		return mIsUseAVSync;
	}

	public void setUseAVSync(boolean useAVSync) {
		mIsUseAVSync = useAVSync;
	}

	@Override
	public String toString() {
		return "AudioConfiguration, minBps: " + minBps
				+ ", maxBps: " + maxBps
				+ ", frequency: " + frequency
				+ ", encoderBitSize: " + encodeBitSize
				+ ", channelCount: " + channelCount
				+ ", adts: " + adts
				+ ", mime: " + mime
				+ ", aacProfile: " + aacProfile
                + ", audioChannel: " + audioChannel;
	}

	/**
	 * Setters return this for chaining, and build can be called repeatedly to produce independent
	 * configurations from the current values.
	 */
	public static class Builder {
		private int minBps = DEFAULT_MIN_BPS;
		private int maxBps = DEFAULT_MAX_BPS;
		private int frequency = DEFAULT_FREQUENCY;
		private int encoding = DEFAULT_AUDIO_ENCODING;
		private int channelCount = DEFAULT_CHANNEL_COUNT;
		private int adts = DEFAULT_ADTS;
		private String mime = DEFAULT_MIME;
		private int aacProfile = DEFAULT_AAC_PROFILE;
		private int audioChannel = DEFAULT_AUDIO_CHANNEL;
		private boolean aec = DEFAULT_AEC;

		public Builder() {
		}

		public AudioConfiguration build() {
			return new AudioConfiguration(this);
		}

		public Builder setAacProfile(int aacProfile) {
			this.aacProfile = aacProfile;
			return this;
		}

		public Builder setAdts(int adts) {
			this.adts = adts;
			return this;
		}

		/**
		 * Records and logs the flag on the Builder only.
		 */
		public Builder setAec(boolean aec) {
			Logger.i(TAG, "setAec aec:" + aec);
			this.aec = aec;
			return this;
		}

		public Builder setAudioChannel(int audioChannel) {
			this.audioChannel = audioChannel;
			return this;
		}

		/**
		 * Sets both bounds together without checking that minBps does not exceed maxBps.
		 */
		public Builder setBps(int minBps, int maxBps) {
			this.minBps = minBps;
			this.maxBps = maxBps;
			return this;
		}

		public Builder setChannelCount(int channelCount) {
			this.channelCount = channelCount;
			return this;
		}

		public Builder setEncodeBitSize(int encoding) {
			this.encoding = encoding;
			return this;
		}

		public Builder setFrequency(int frequency) {
			this.frequency = frequency;
			return this;
		}

		public Builder setMime(String mime) {
			this.mime = mime;
			return this;
		}
	}
}
