/*
 * Describes a PCM audio format as a channel layout, a sample format and a sample rate, built from
 * integer codes. Static helpers convert between a buffer's byte count and its samples per channel
 * for the interleaved formats. equals and hashCode compare the three fields. isResampleSupport
 * reports whether both code lookups found a value.
 */
package com.dratalix.audio.audioenginesdk.codec;

import java.util.Objects;

public class TronAudioCodec {

    /**
     * MEDIA_CODEC_AAC tags the frames made by NativeAudioMediaCodecEncoder.
     */
    public enum AudioCodecType {
        G722,
        OPUS,
        AAC,
        MEDIA_CODEC_AAC
    }

    public enum ChannelLayout {
        MONO(1),
        STEREO(2);

        private final int channels;

        ChannelLayout(int ch) {
            channels = ch;
        }

        /**
         * A null layout maps to -1 or -2 depending on its side, so two nulls never match, and MONO
         * against null compares 1 with -2 and fails.
         */
        public static boolean isChannelSame(ChannelLayout ly1, ChannelLayout ly2) {
            int cn1 = (ly1 == null) ? -1 : ly1.channels;
            int cn2 = (ly2 == null) ? -2 : ly2.channels;
            return (cn1 == cn2);
        }

        public int getChannels() {
            return channels;
        }
    }

    public enum SampleFormat {
        AV_SAMPLE_FMT_U8,  ///< unsigned 8 bits
        AV_SAMPLE_FMT_S16, ///< signed 16 bits
        AV_SAMPLE_FMT_S32, ///< signed 32 bits
        AV_SAMPLE_FMT_FLT, ///< float
        AV_SAMPLE_FMT_DBL, ///< double

        AV_SAMPLE_FMT_U8P,  ///< unsigned 8 bits, planar
        AV_SAMPLE_FMT_S16P, ///< signed 16 bits, planar
        AV_SAMPLE_FMT_S32P, ///< signed 32 bits, planar
        AV_SAMPLE_FMT_FLTP, ///< float, planar
        AV_SAMPLE_FMT_DBLP, ///< double, planar
        AV_SAMPLE_FMT_S64,  ///< signed 64 bits
        AV_SAMPLE_FMT_S64P, ///< signed 64 bits, planar
    }

    public interface CodecID {
        int AV_CODEC_ID_AAC = 0;
    }

    private ChannelLayout channelLayout;
    private SampleFormat sampleFormat;
    private int sampleRate;

    /**
     * Unsupported codes leave the layout or format null, which makes isResampleSupport false.
     */
    public TronAudioCodec(int channel, int sampleFmt, int samplerate) {
        channelLayout = getChannelLayout(channel);
        sampleFormat = getSampleFormat(sampleFmt);
        sampleRate = samplerate;
    }

    /**
     * Bytes equal channels times samples times bytes per sample; S16 stereo with 1024 samples
     * gives 2 * 1024 * 2 = 4096. Planar and 64-bit formats fall to default and give 0. A null
     * layout or format throws NullPointerException.
     */
    public static int getBufferSize(SampleFormat sample, ChannelLayout channel, int samples) {
        int ret = 0;
        int channels = channel.getChannels();
        switch (sample) {
            case AV_SAMPLE_FMT_U8:
                ret = channels * samples;
                break;
            case AV_SAMPLE_FMT_S16:
                ret = channels * samples * 2;
                break;
            case AV_SAMPLE_FMT_S32:
            case AV_SAMPLE_FMT_FLT:
                ret = channels * samples * 4;
                break;
            case AV_SAMPLE_FMT_DBL:
                ret = channels * samples * 8;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * Only 1 and 2 map to a layout; every other count returns null.
     */
    public static ChannelLayout getChannelLayout(int channel) {
        switch (channel) {
            case 1:
                return ChannelLayout.MONO;
            case 2:
                return ChannelLayout.STEREO;
            default:
                break;
        }
        return null;
    }

    /**
     * The inverse of getBufferSize: 4096 bytes of S16 stereo gives 4096 / 2 / 2 = 1024. Integer
     * division truncates, so 4095 gives 1023. Formats without a case give 0.
     */
    public static int getFrameSamples(int bufferSize, SampleFormat sample, ChannelLayout channel) {
        int ret = 0;
        int channels = channel.getChannels();
        switch (sample) {
            case AV_SAMPLE_FMT_U8:
                ret = bufferSize / channels;
                break;
            case AV_SAMPLE_FMT_S16:
                ret = bufferSize / channels / 2;
                break;
            case AV_SAMPLE_FMT_S32:
            case AV_SAMPLE_FMT_FLT:
                ret = bufferSize / channels / 4;
                break;
            case AV_SAMPLE_FMT_DBL:
                ret = bufferSize / channels / 8;
                break;
            default:
                break;
        }
        return ret;
    }

    /**
     * The code is the byte width: 1, 2 and 4 map to U8, S16 and S32, so 4 never yields FLT. Other
     * codes return null.
     */
    public static SampleFormat getSampleFormat(int format) {
        switch (format) {
            case 1:
                return SampleFormat.AV_SAMPLE_FMT_U8;
            case 2:
                return SampleFormat.AV_SAMPLE_FMT_S16;
            case 4:
                return SampleFormat.AV_SAMPLE_FMT_S32;
            default:
                break;
        }
        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof TronAudioCodec)) {
            return false;
        }
        // Because of isChannelSame, two instances that both have a null layout are unequal.
        TronAudioCodec other = (TronAudioCodec) o;
        // A null sampleFormat on either side returns false.
        return ChannelLayout.isChannelSame(channelLayout, other.channelLayout) &&
                sampleFormat != null && sampleFormat.equals(other.sampleFormat) && sampleRate == other.sampleRate;
    }

    @Override
    public int hashCode() {
        // Hashes the same fields that equals compares.
        return Objects.hash(channelLayout, sampleFormat, sampleRate);
    }

    public boolean isResampleSupport() {
        // True only when both the channel and format codes were recognized.
        return channelLayout != null && sampleFormat != null;
    }

    public ChannelLayout getChannelLayout() {
        return channelLayout;
    }

    public SampleFormat getSampleFormat() {
        return sampleFormat;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    /**
     * The setters accept null, which makes isResampleSupport false and equals return false.
     */
    public void setChannelLayout(ChannelLayout channelLayout) {
        this.channelLayout = channelLayout;
    }

    public void setSampleFormat(SampleFormat sampleFormat) {
        this.sampleFormat = sampleFormat;
    }

    public void setSampleRate(int sampleRate) {
        this.sampleRate = sampleRate;
    }
}
