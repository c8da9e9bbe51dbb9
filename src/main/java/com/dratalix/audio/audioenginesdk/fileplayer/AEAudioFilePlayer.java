/*
 * Plays one audio file through one of two backends, AEAudioFilePlayerNew or the older
 * AudioMultiFilesPlayer, always using stream index 0 on the latter. A config flag read at
 * construction picks the backend. Each public call checks that base libraries loaded, then
 * forwards to whichever backend exists. The class implements both event interfaces and passes
 * itself as the backend's listener, except when the no-argument constructor builds the old mixer.
 * It maps backend events onto the caller's IAEAudioFilePlayerEven listener. initWithFilePath loads
 * the file and start begins playback.
 */
package com.dratalix.audio.audioenginesdk.fileplayer;

import android.os.Build;
import android.os.Build.VERSION_CODES;

import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.BoolConfigShell;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;

//MARK:混音模块
public class AEAudioFilePlayer implements IAEAudioFilePlayerEven,IAudioMixEvent{
    /**
     * Code sent to the listener when a mix error arrives or when an interrupted start occurs on
     * the new path.
     */
    public static class AEAudioFilePlayerStatus{
        static final int AUDIO_PLAYER_RUNNING_ERROR = -6;
    }

    /**
     * At most one of audioFileMixer_ and filePlayerNew is created, chosen by
     * mIsABUseNewFilePlayer, and only when the libraries loaded; the other stays null.
     */
    private AudioMultiFilesPlayer audioFileMixer_;
    /**
     * Listener that the callback methods below forward to. It is null from the no-argument
     * constructor, and then every event is dropped.
     */
    private IAEAudioFilePlayerEven even_;
    private static String TAG = "audio_engine_aep";
    /**
     * Read per instance at construction and never reassigned, so an instance keeps its backend
     * even if the config changes later.
     */
    private  boolean mIsABUseNewFilePlayer = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_new_file_player_6940", "false"));
    /**
     * Soft-decoder choice for the two-argument initWithFilePath on the old path; the
     * three-argument overload takes it from the caller instead.
     */
    private  boolean mIsABUseSoftDecoder = BoolConfigShell.getInstance().getBoolean("ab_js_audio_using_soft_decoder_6330", false);
    /**
     * False when base libraries failed to load. Each guarded method then returns 0, -1, false or
     * nothing, and neither backend exists.
     */
    private  boolean isSoLoad_ = false;

    private AEAudioFilePlayerNew filePlayerNew;
    public AEAudioFilePlayer(){
        isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
        if(!isSoLoad_){
            return;
        }
        if(mIsABUseNewFilePlayer) {
            filePlayerNew = new AEAudioFilePlayerNew(this);
        }else {
            audioFileMixer_ = new AudioMultiFilesPlayer();
            even_ = null;
        }
    }

    public AEAudioFilePlayer(final IAEAudioFilePlayerEven even){
        isSoLoad_ = AudioEngineAPI.loadLibrariesOnce(null);
        if(!isSoLoad_){
            return;
        }
        if(mIsABUseNewFilePlayer) {
            // The new player receives this wrapper, not even; the wrapper forwards callbacks to
            // even_.
            filePlayerNew = new AEAudioFilePlayerNew(this);
            even_ = even;
        }else {
            audioFileMixer_ = new AudioMultiFilesPlayer(this);
            even_ = even;
        }
    }
    public long getCurrentPosition(){
        if(!isSoLoad_)return 0;
        long posi = 0;
        if(mIsABUseNewFilePlayer) {
            posi = filePlayerNew.getCurrentPosition();
        }else {
            posi = audioFileMixer_.getFilePlayerPosition();
            Logger.i(TAG, "curPosi:" + posi);
        }
        return posi;
    }

    /**
     * The new path calls the same getCurrentPosition as getCurrentPosition above; the two methods
     * differ only on the old mixer, which has separate position reads.
     */
    public long getCurrentPositionNew(){
        if(!isSoLoad_) return 0;
        long posiNew = 0;
        if(mIsABUseNewFilePlayer) {
            posiNew = filePlayerNew.getCurrentPosition();
        }else {
            posiNew = audioFileMixer_.getFilePlayerPositionNew();
            Logger.i(TAG, "curPosiNew:" + posiNew);
        }
        return posiNew;
    }

    public long getDuration(){
        if(!isSoLoad_) return 0;
        long duration = 0;
        if(mIsABUseNewFilePlayer) {
            duration = filePlayerNew.getDuration();
            Logger.i(TAG, "duration:" + duration);
        }else {
            // Index 0 is the only stream that initWithFilePath loads into the mixer.
            duration = audioFileMixer_.getDuration(0);
            Logger.i(TAG, "duration:" + duration);
        }
        return duration;
    }

    /**
     * Returns 0 on success and -1 on failure. On the old path a nonzero load result r is also
     * reported to the listener negated; for example, r = 3 gives onAudioError(-3).
     */
    public int initWithFilePath(String filePath, boolean loop){
        if (!isSoLoad_){return  -1;}
        Logger.i(TAG, "filepath:" + filePath + ",loop:" + loop + ",new:" + mIsABUseNewFilePlayer);
        if(mIsABUseNewFilePlayer) {
            try {
                // Below Jelly Bean the new player is not initialized, yet this still returns 0.
                // An interrupted initialization returns -1.
                if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                    filePlayerNew.initWithFilePath(filePath, loop);
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
                // Restores the interrupt flag that catching InterruptedException cleared, so code
                // higher up the stack can still see it.
                Thread.currentThread().interrupt();
                return -1;
            }
        }else {
            int initFileRet = audioFileMixer_.loadAudioFile(filePath, 0, loop, mIsABUseSoftDecoder);
            audioFileMixer_.startFileMix(0);
            if(initFileRet != 0) {
                if(null != even_) {
                    even_.onAudioError(-1 * initFileRet);
                }
                return -1;
            }
        }
        return 0;
    }
    /**
     * Same as the two-argument overload, except the caller picks soft decoding for the old mixer;
     * the new player never receives softDecoder.
     */
    public int initWithFilePath(String filePath, boolean loop, boolean softDecoder){
        if (!isSoLoad_){return  -1;}
        Logger.i(TAG, "filepath:" + filePath + ",loop:" + loop + ",softDecoder:" + softDecoder + ",new:" + mIsABUseNewFilePlayer);
        if(mIsABUseNewFilePlayer) {
            if (Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                try {
                    filePlayerNew.initWithFilePath(filePath, loop);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    return -1;
                }
            }
        }else {
            int initFileRet = audioFileMixer_.loadAudioFile(filePath, 0, loop, softDecoder);
            audioFileMixer_.startFileMix(0);
            if(initFileRet != 0) {
                if(null != even_) {
                    even_.onAudioError(-1 * initFileRet);
                }
                return -1;
            }
        }
        return 0;
    }
    // pause the file player
    public void pause(){
        if (!isSoLoad_){return;}

        Logger.i(TAG, "pause");
        if(mIsABUseNewFilePlayer){
            filePlayerNew.pause();
        }else {
            audioFileMixer_.pause();
        }
    }
    // play the file player
    public void play(){
        if (!isSoLoad_){return;}

        Logger.i(TAG, "play");

        if(mIsABUseNewFilePlayer){
            filePlayerNew.play();
        }else {
            audioFileMixer_.play();
        }
    }

    /**
     * Does nothing if the library failed to load.
     */
    public void seekTo(long timeMs){
        if (!isSoLoad_){return;}
        Logger.i(TAG, "seek to:" + timeMs);

        if(mIsABUseNewFilePlayer){
            if(Build.VERSION.SDK_INT >= VERSION_CODES.JELLY_BEAN) {
                filePlayerNew.seekTo(timeMs);
            }
        }else {
            audioFileMixer_.seekTo(0,timeMs);
        }
    }
    // start the file player
    public void start(){
        if (!isSoLoad_){return;}
        Logger.i(TAG, "start");
        if(mIsABUseNewFilePlayer){
            // The new player is started only from Lollipop up, so on older releases this path does
            // nothing. An interrupted start reaches the listener as AUDIO_PLAYER_RUNNING_ERROR
            // through onAudioError.
            if(Build.VERSION.SDK_INT >= VERSION_CODES.LOLLIPOP) {
                try {
                    filePlayerNew.start();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    Thread.currentThread().interrupt();
                    onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_RUNNING_ERROR);
                }
            }
        }else {
            // A result of 0 counts as success. Any other value is negated before it reaches the
            // listener, because start itself returns nothing.
            int nRet = audioFileMixer_.startAudioMix(false);
            if(nRet != 0) {
                if(null != even_) {
                    even_.onAudioError(-1 * nRet);
                }
            }
        }
    }
    // stop the file player
    public void stop(){
        if (!isSoLoad_){return;}
        Logger.i(TAG, "stop");

        if(mIsABUseNewFilePlayer){
            filePlayerNew.stop();
        }else {
            audioFileMixer_.stopAudioMix();
        }
    }
    /**
     * 设置语音文件混音时的音量
     * @param volume 待设置的音量
     */
    public void setVolume(float volume){
        if (!isSoLoad_){return;}
        if(mIsABUseNewFilePlayer){
            filePlayerNew.setVolume(volume);
        }else {
            audioFileMixer_.setVolume(0, volume);
        }
    }
    /**
     * Acts only on the old mixer; with the new player audioFileMixer_ is null, so looping there
     * comes only from the loop argument of initWithFilePath.
     */
    public void setLoop(boolean loop){
        if (audioFileMixer_ == null){return;}
        audioFileMixer_.setLoop(loop);
    }

    /**
     - parameter  ratio: 设置混音采样的比例
     */
    public boolean setPlayRatio(float ratio){
        // Returns true whenever the libraries loaded; no result from either backend is read.
        if (!isSoLoad_){return false;}
        Logger.i(TAG, "ration:" + ratio);
        if(mIsABUseNewFilePlayer){
            filePlayerNew.setPlayRatio(ratio);
        }else {
            audioFileMixer_.setPlayRatio(0, ratio);
        }
        return true;
    }

    /**
     * Reads the old mixer; returns false when it was not created.
     */
    public boolean usingPositionNew(){
        if (audioFileMixer_ == null){return false;}
        return audioFileMixer_.usingPositionNew();
    }

    /**
     * Backend events are forwarded to even_ when it is set. The plain and the mix variants of
     * start and finish map onto the same listener methods, onAudioStart and onAudioFinished.
     */
    @Override
    public void onAudioError(int error) {
        if(null != even_){
            even_.onAudioError(error);
        }
    }

    @Override
    public void onAudioFinished() {
        if(null != even_){
            even_.onAudioFinished();
        }
    }

    @Override
    public void onAudioMixError() {
        // Mix error events carry no code, so the fixed AUDIO_PLAYER_RUNNING_ERROR (-6) is sent
        // instead.
        if(null != even_) {
            even_.onAudioError(AEAudioFilePlayerStatus.AUDIO_PLAYER_RUNNING_ERROR);
        }
    }

    @Override
    public void onAudioMixFinished() {
        if(null != even_) {
            even_.onAudioFinished();
        }
    }

    @Override
    public void onAudioMixLoop() {
        // Loop events pass through unchanged; there is no plain, non-mix counterpart.
        if(null != even_) { even_.onAudioMixLoop(); }
    }

    @Override
    public void onAudioMixStart() {

        if(null != even_) {
            even_.onAudioStart();
        }
    }

    @Override
    public void onAudioStart() {
        if(null != even_) {
            even_.onAudioStart();
        }
    }
}
