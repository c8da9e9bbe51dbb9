/*
 * Holds the mutable playback state of one player: flags and timings kept directly on this object,
 * plus one nested VideoState that carries size, rotation, surface size, position, volume, source,
 * error code and audio format. Callers write values through setters as player events arrive, for
 * example parseVideoSize from a size bundle or setSteamInfo from stream metadata, and read them
 * back later. The width and height getters swap dimensions for 90 or 270 degree rotation. A small
 * stack of integer target states records requested transitions, and cloneNew copies a chosen
 * subset of fields into a fresh instance.
 */
package com.valdanor.pdd_av_foundation.pddplayerkit.player;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.media.tronplayer.TronMediaMeta;
import com.valdanor.pdd_av_foundation.pddplayerkit.datasource.DataSource;
import com.valdanor.pdd_av_foundation.pddplayerkit.event.BundlePool;
import com.valdanor.pdd_av_foundation.pddplayerkit.session.ReportTimingHandler;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;

import java.util.LinkedList;

public class PlayerState {
    private static final String TAG = "PlayerState";
    private boolean mIsNeedPrepare;
    private boolean mFastOpen;
    private boolean mLockFastOpen;
    private boolean mUrlUpdated;
    private float mAbnormalStallDuration;
    private boolean mRenderFstFrameWhenStop;
    private boolean mEnableAutoSnapShot;
    private boolean mAudioFocusLowestOwner;
    private boolean mHasStartVideoRender;
    private boolean mNeedBinderSurfaceToStart;
    private boolean mNeedChangeConfig;
    private long mFirstBufferingAverageSpeed;
    /**
     * Non-null only while the last setBestBitrate call received two nonzero values.
     */
    private Pair<Integer, Integer> mBitrateFitPair;
    private boolean mViewSurfaceReady;
    private boolean mHasVideoDisplayed;
    private long mFirstFrameTime;
    private boolean mNeedReportViewSurfaceGap;
    private int mAudioFocusPriorty;
    /**
     * Volatile, like mVideoState and mIsUserDataEnable, so a write on one thread is seen by reads
     * on another without locking; the other fields have no such guarantee.
     */
    volatile private boolean mInitialized;
    private boolean isEndShowRoom;
    private boolean outRoomNoPermission;
    /**
     * Used as a stack: push adds at the head, so getFirst is the newest entry; only
     * pushTargetState changes it.
     */
    private LinkedList<Integer> mTargetStates;
    /**
     * Created once in the constructor and never replaced in this class; getVideoState hands out
     * this live object, so a caller's changes to it show up in every getter here.
     */
    volatile private VideoState mVideoState;
    private ReportTimingHandler invisibleCheck;
    private boolean isGiftPlayer;
    volatile private boolean mIsUserDataEnable;
    private long mVideoFastForwardDuarion;
    private int liveRealScene;

    /**
     * Fields not set here, such as mIsNeedPrepare, mHasStartVideoRender and liveRealScene, keep
     * Java defaults of false, 0 or null.
     */
    public PlayerState() {
        mFirstBufferingAverageSpeed = 0;
        mViewSurfaceReady = false;
        mHasVideoDisplayed = false;
        mFastOpen = false;
        mLockFastOpen = false;
        mUrlUpdated = false;
        mRenderFstFrameWhenStop = false;
        mEnableAutoSnapShot = false;
        mAudioFocusLowestOwner = false;
        mFirstFrameTime = 0;
        mNeedReportViewSurfaceGap = false;
        mAudioFocusPriorty = 0;
        mInitialized = false;
        mVideoState = new VideoState();
        mTargetStates = new LinkedList<>();
    }

    /**
     * Only the prepare flag, video and surface size, rotation, position, volume, data source,
     * audio format, error code and render flag carry over; target states, loop, buffer percentage
     * and the other flags start at constructor defaults. The data source object is shared, while
     * setAudioFormat builds a new format object. Because the clone's source starts as null,
     * setDataSource never raises mUrlUpdated on it.
     */
    public PlayerState cloneNew() {
        PlayerState state = new PlayerState();
        state.setNeedPrepare(mIsNeedPrepare);
        state.setVideoSize(mVideoState.width, mVideoState.height);
        state.setSurfaceSize(mVideoState.surfaceWidth, mVideoState.surfaceHeight);
        state.setRotation(mVideoState.rotation);
        state.setCurrentPosition(mVideoState.currentPosition);
        state.setVolume(mVideoState.leftVolume, mVideoState.rightVolume);
        state.setDataSource(mVideoState.dataSource);
        state.setAudioFormat(mVideoState.audioFormat);
        // errorCode is a long but setErrorCode takes an int, so this cast keeps only the low 32
        // bits of a value outside int range.
        state.setErrorCode((int) mVideoState.errorCode);
        state.setHasStartRender(mHasStartVideoRender);
        return state;
    }

    public float getAbnormalStallDuration() {
        return mAbnormalStallDuration;
    }


    public int getAudioFocusPriorty() {
        return mAudioFocusPriorty;
    }

    public AudioTrackOutFormat getAudioFormat() {
        return mVideoState.audioFormat;
    }

    public Pair<Integer, Integer> getBestBitrate() {
        return mBitrateFitPair;
    }

    public long getBufferPercentage() {
        return mVideoState.bufferPercentage;
    }

    public long getCurrentPosition() {
        return mVideoState.currentPosition;
    }

    public DataSource getDataSource() {
        return mVideoState.dataSource;
    }

    public boolean getEnableAutoSnapShot() {
        return mEnableAutoSnapShot;
    }

    public long getErrorCode() {
        return mVideoState.errorCode;
    }

    public boolean getFastOpen() {
        return mFastOpen;
    }

    public long getFirstBufferingSpeed() {
        return mFirstBufferingAverageSpeed;
    }

    public long getFirstFrameTime() {
        return mFirstFrameTime;
    }

    public boolean getHasVideoDisplayed() {
        return mHasVideoDisplayed;
    }

    public ReportTimingHandler getInvisibleCheck() {
        return invisibleCheck;
    }

    public float getLeftVolume() {
        return mVideoState.leftVolume;
    }

    public int getLiveRealScene() {
        return liveRealScene;
    }

    public boolean getLockFastOpen() {
        return mLockFastOpen;
    }

    public boolean getNeedChangeConfig() {
        return mNeedChangeConfig;
    }


    public LinkedList<Integer> getPlayerStateList() {
        return null;
    }

    /**
     * Raw stored height with no rotation swap, unlike getVideoHeight.
     */
    public int getReadlVideoHeight() {
        return mVideoState.height;
    }

    public int getRealVideoWidth() {
        return mVideoState.width;
    }

    public float getRightVolume() {
        return mVideoState.rightVolume;
    }

    public boolean getUrlUpdated() {
        return mUrlUpdated;
    }

    public long getVideoFastForwardDuarion() {
        return mVideoFastForwardDuarion;
    }

    /**
     * For rotation 90 or 270 the frame is turned sideways, so the stored width is returned: a
     * 1920x1080 stream at rotation 90 gives 1920. Any other value, including 180, returns the
     * stored height.
     */
    public int getVideoHeight() {
        int rotation = getVideoRotation();
        if (rotation == 90 || rotation == 270) {
            return mVideoState.width;
        } else {
            return mVideoState.height;
        }
    }

    /**
     * Reuses the caller's bundle when given one, otherwise takes one from BundlePool; either way
     * the filled bundle is returned. Values use the same swap as getVideoWidth and getVideoHeight:
     * width 1280, height 720 at rotation 270 give int_arg1 720 and int_arg2 1280.
     */
    public Bundle getVideoRealDisplaySizeBundle(Bundle outBundle) {
        // pass int_arg1 videoWidth int_arg2 videoHeight
        if (outBundle != null) {
            // Clearing drops keys left from earlier use, so only the two size entries remain.
            outBundle.clear();
        } else {
            outBundle = BundlePool.obtain();
        }
        int rotation = getVideoRotation();
        if (rotation == 90 || rotation == 270) {
            outBundle.putInt("int_arg1", mVideoState.height);
            outBundle.putInt("int_arg2", mVideoState.width);
        } else {
            outBundle.putInt("int_arg1", mVideoState.width);
            outBundle.putInt("int_arg2", mVideoState.height);
        }
        return outBundle;
    }

    public int getVideoRotation() {
        return mVideoState.rotation;
    }

    public VideoState getVideoState() {
        return mVideoState;
    }

    /**
     * Mirror of getVideoHeight: at rotation 90 or 270 the stored height becomes the display width.
     */
    public int getVideoWidth() {

        int rotation = getVideoRotation();
        if (rotation == 90 || rotation == 270) {
            return mVideoState.height;
        } else {
            return mVideoState.width;
        }
    }


    /**
     * The int is boxed for contains, which compares with equals, so matching is by value.
     */
    public boolean hasTargetState(int targetState) {
        return !mTargetStates.isEmpty() && mTargetStates.contains(targetState);
    }

    public boolean isAudioFocusLowestOwner() {
        return mAudioFocusLowestOwner;
    }

    public boolean isDataSourceEmpty() {
        return mVideoState.dataSource == null
                || mVideoState.dataSource.getUri() == null;
    }

    public boolean isDelayDetach() {
        return false;
    }

    public boolean isEndShowRoom() {
        return isEndShowRoom;
    }

    public boolean isGiftPlayer() {
        return isGiftPlayer;
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    public boolean isIsUserDataEnable() {
        return mIsUserDataEnable;
    }

    public boolean isLoop() {
        return mVideoState.loop;
    }

    public boolean isNeedBinderSurfaceToStart() {
        return mNeedBinderSurfaceToStart;
    }

    public boolean isNeedPrepare() {
        return mIsNeedPrepare;
    }

    public boolean isOutRoomNoPermission() {
        return outRoomNoPermission;
    }

    public boolean isRenderFstFrameWhenStop() {
        return mRenderFstFrameWhenStop;
    }

    /**
     * Compares raw, unrotated dimensions: video 1920x1080 with surface 1080x1920 reports false
     * even though the rotated sizes match.
     */
    public boolean isVideoAndSurfaceSizeEqual() {
        return mVideoState.surfaceWidth == mVideoState.width && mVideoState.surfaceHeight == mVideoState.height;
    }

    public boolean isViewSurfaceReady() {
        return mViewSurfaceReady;
    }

    public boolean needReportViewSurfaceGap() {
        return mNeedReportViewSurfaceGap;
    }

    /**
     * Reads the same int_arg1 and int_arg2 keys that getVideoRealDisplaySizeBundle writes, but
     * stores them as raw width and height without undoing rotation. A missing key yields 0 through
     * Bundle.getInt.
     */
    public void parseVideoSize(Bundle bundle) {
        mVideoState.width = bundle.getInt("int_arg1");
        mVideoState.height = bundle.getInt("int_arg2");
        PlayerLogger.d(TAG, "",
                "onVideoSizeChange : videoWidth = " + mVideoState.width + ", videoHeight = " + mVideoState.height);
    }

    /**
     * An empty stack accepts any state. Otherwise, if the head is -20005 the new state is dropped,
     * and since nothing in this class pops, the stack stays frozen from then on. When the head is
     * anything else, pushing -20002 first clears the stack: [3, 1] becomes [-20002]. Duplicates
     * are kept.
     */
    public void pushTargetState(int targetState) {
        if (mTargetStates.isEmpty()) {
            mTargetStates.push(targetState);
        } else {
            // getFirst would throw on an empty list; this branch only runs when the list has
            // entries.
            if (UnboxGuard.intValue(mTargetStates.getFirst()) != -20005) {
                if (targetState == -20002) {
                    mTargetStates.clear();
                }
                mTargetStates.push(targetState);
            }
        }
    }

    public boolean hasStartVideoRender() {
        return mHasStartVideoRender;
    }

    /**
     * Resets only render progress: the render flag, surface-binding flag, first frame time and
     * gap-report flag. Video state and other flags stay as they are.
     */
    public void reInitState() {
        mHasStartVideoRender = false;
        mNeedBinderSurfaceToStart = false;
        mFirstFrameTime = 0;
        mNeedReportViewSurfaceGap = false;
    }

    /**
     * Clears only fast open and the lowest-owner flag; mLockFastOpen is left as it was.
     */
    public void resetExternalState() {
        mFastOpen = false;
        mAudioFocusLowestOwner = false;
    }

    /**
     * Clears only error code and rotation; size, position, source and volume are kept.
     */
    public void resetState() {
        mVideoState.errorCode = 0;
        mVideoState.rotation = 0;
    }

    public void setAudioFocusLowestOwner(boolean audioFocusLowestOwner) {
        mAudioFocusLowestOwner = audioFocusLowestOwner;
    }

    public void setAudioFocusPriorty(int audioFocusPriorty) {
        mAudioFocusPriorty = audioFocusPriorty;
    }

    /**
     * A null argument is ignored, so the previous format remains; otherwise a new instance with
     * the same three values is stored.
     */
    public void setAudioFormat(AudioTrackOutFormat audioFormat) {
        if (audioFormat == null) {
            return;
        }
        mVideoState.audioFormat = new AudioTrackOutFormat(audioFormat.channel, audioFormat.sampleRate, audioFormat.bitDepth);
    }

    /**
     * Both values must be nonzero to store a pair; a zero in either clears it to null. The int
     * casts wrap any value above Integer.MAX_VALUE.
     */
    public void setBestBitrate(long currentBestBitrate, long bestBitrate) {
        if (currentBestBitrate != 0 && bestBitrate != 0) {
            PlayerLogger.i(TAG, "", "best bitrate pair is cur: " + currentBestBitrate + " best: " + bestBitrate);
            mBitrateFitPair = new Pair<>((int) currentBestBitrate, (int) bestBitrate);
        } else {
            mBitrateFitPair = null;
        }
    }

    public void setBufferPercentage(long bufferPercentage) {
        mVideoState.bufferPercentage = bufferPercentage;
    }

    public void setCurrentPosition(long position) {
        mVideoState.currentPosition = position;
    }

    /**
     * mUrlUpdated is raised only when both the old and the new source exist and their origin URLs
     * differ. TextUtils.equals treats two nulls as equal. The first source after null, a null
     * source, or the same URL leaves the flag unchanged, and this method never clears it;
     * setUrlUpdated(false) does.
     */
    public void setDataSource(DataSource dataSource) {
        if (dataSource != null && mVideoState.dataSource != null && !TextUtils.equals(dataSource.getOriginUrl(),
                mVideoState.dataSource.getOriginUrl())) {
            mUrlUpdated = true;
        }
        mVideoState.dataSource = dataSource;
    }

    public void setDelayDetach(boolean value) {

    }

    public void setEnableAutoSnapShot(boolean enableAutoSnapShot) {
        mEnableAutoSnapShot = enableAutoSnapShot;
    }

    public void setEndShowRoom(boolean endShowRoom) {
        isEndShowRoom = endShowRoom;
    }

    public void setErrorCode(int errorCode) {
        mVideoState.errorCode = errorCode;
    }

    public void setFastOpen(boolean fastOpen) {
        mFastOpen = fastOpen;
    }

    public void setFirstBufferingSpeed(long firstBufferingSpeed) {
        mFirstBufferingAverageSpeed = firstBufferingSpeed;
    }

    public void setFirstFrameTime(long firstFrameTime) {
        mFirstFrameTime = firstFrameTime;
    }

    public void setGiftPlayer(boolean isGiftPlayer) {
        this.isGiftPlayer = isGiftPlayer;
    }

    public void setHasStartRender(boolean value) {
        mHasStartVideoRender = value;
    }

    public void setHasVideoDisplayed(boolean mHasVideoDisplayed) {
        this.mHasVideoDisplayed = mHasVideoDisplayed;
    }

    public void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    public void setInvisibleCheck(ReportTimingHandler pauseCheck) {
        invisibleCheck = pauseCheck;
    }

    public void setIsUserDataEnable(boolean enabled) {
        mIsUserDataEnable = enabled;
    }


    public void setLiveRealScene(int liveRealScene) {
        this.liveRealScene = liveRealScene;
    }

    public void setLockFastOpen(boolean lockFastOpen) {
        mLockFastOpen = lockFastOpen;
    }

    public void setLoop(boolean loop) {
        mVideoState.loop = loop;
    }

    public void setNeedBinderSurfaceToStart(boolean needBinder) {
        mNeedBinderSurfaceToStart = needBinder;
    }

    public void setNeedChangeConfig(boolean needChangeConfig) {
        mNeedChangeConfig = needChangeConfig;
    }

    public void setNeedPrepare(boolean needPrepare) {
        mIsNeedPrepare = needPrepare;
    }

    public void setNeedReportViewSurfaceGap(boolean needReportViewSurfaceGap) {
        mNeedReportViewSurfaceGap = needReportViewSurfaceGap;
    }

    public void setOutRoomNoPermission(boolean outRoomNoPermission) {
        this.outRoomNoPermission = outRoomNoPermission;
    }

    public void setRenderFstFrameWhenStop(boolean renderFstFrameWhenStop) {
        mRenderFstFrameWhenStop = renderFstFrameWhenStop;
    }

    public void setRotation(int rotation) {
        mVideoState.rotation = rotation;
    }


    /**
     * A null bundle is ignored. When parsing yields no metadata or no audio stream, the previous
     * audio format is kept.
     */
    public void setSteamInfo(Bundle bundle) {
        if (bundle == null) {
            return;
        }

        PlayerLogger.i(TAG, "", "bundle is " + bundle.toString());
        TronMediaMeta mediaMeta = TronMediaMeta.parse(bundle);
        if (mediaMeta != null && mediaMeta.mAudioStream != null) {
            // Built from the audio stream's own meta bundle, so the defaults of the Bundle
            // constructor apply to missing keys.
            mVideoState.audioFormat = new AudioTrackOutFormat(mediaMeta.mAudioStream.mMeta);
        }

    }

    public void setSurfaceSize(int width, int height) {
        mVideoState.surfaceWidth = width;
        mVideoState.surfaceHeight = height;
    }

    public void setUrlUpdated(boolean updated) {
        mUrlUpdated = updated;
    }

    public void setVideoFastForwardDuration(long videoFastForwardDuarion) {
        mVideoFastForwardDuarion = videoFastForwardDuarion;
    }

    public void setVideoSize(int width, int height) {
        mVideoState.width = width;
        mVideoState.height = height;
    }

    public void setViewSurfaceReady(boolean viewSurfaceReady) {
        mViewSurfaceReady = viewSurfaceReady;
    }

    public void setVolume(float leftVolume, float rightVolume) {
        mVideoState.leftVolume = leftVolume;
        mVideoState.rightVolume = rightVolume;
    }

    /**
     * Its three values are fixed at construction, with no setters. The outer class reads the
     * private fields directly to make copies.
     */
    public static class AudioTrackOutFormat {
        private int channel;
        private int sampleRate;
        private int bitDepth;

        public AudioTrackOutFormat(int channel, int sampleRate, int bitDepth) {
            this.channel = channel;
            this.sampleRate = sampleRate;
            this.bitDepth = bitDepth;
        }

        /**
         * Channel count and sample rate come from the bundle, with 2 and 44100 passed as
         * fallbacks. Bit depth is always 16, whatever the bundle holds.
         */
        public AudioTrackOutFormat(Bundle bundle) {
            channel = TronMediaMeta.getIntFromStringVal(bundle, "channels", 2);
            sampleRate = TronMediaMeta.getIntFromStringVal(bundle, "sample_rate", 44100);
            bitDepth = 16;
        }

        public int getBitDepth() {
            return bitDepth;
        }

        public int getChannel() {
            return channel;
        }

        public int getSampleRate() {
            return sampleRate;
        }
    }

    /**
     * Only width, height and loop are volatile; the other fields have no cross-thread visibility
     * guarantee. Both volumes start at 1.0.
     */
    public static class VideoState {
        public volatile int width;
        public volatile int height;
        public int rotation;
        public int surfaceWidth;
        public int surfaceHeight;
        public long currentPosition;
        public DataSource dataSource;
        public String originUrl;
        public long errorCode;
        public AudioTrackOutFormat audioFormat;
        public float leftVolume = 1.0F;
        public float rightVolume = 1.0F;
        public volatile boolean loop = false;
        public long bufferPercentage;
        // the stream gear (quality level) last chosen for this video
        public String gear;

        /**
         * Copies every field except originUrl and gear, which stay null in the copy. The audio
         * format is duplicated while the data source object is shared.
         */
        public VideoState copy() {
            VideoState newOne = new VideoState();
            newOne.width = this.width;
            newOne.height = this.height;
            newOne.rotation = this.rotation;
            newOne.surfaceWidth = this.surfaceWidth;
            newOne.surfaceHeight = this.surfaceHeight;
            newOne.currentPosition = this.currentPosition;
            newOne.leftVolume = this.leftVolume;
            newOne.rightVolume = this.rightVolume;
            newOne.errorCode = this.errorCode;
            if (audioFormat != null) {
                newOne.audioFormat = new AudioTrackOutFormat(audioFormat.channel, audioFormat.sampleRate, audioFormat.bitDepth);
            }
            newOne.loop = this.loop;
            newOne.bufferPercentage = this.bufferPercentage;
            newOne.dataSource = this.dataSource;
            return newOne;
        }
    }
}
