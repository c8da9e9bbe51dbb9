/*
 * Hands out native handles for audio-engine components, loading native libraries first and
 * returning 0 when a needed library is not available. The core session and resampler handles need
 * only the base libraries loaded through AudioEngineAPI. The codec, ACM, AAC player and PNN
 * delay-manager handles also need the extension libraries. loadExtLib loads those once, behind a
 * config flag and a static success flag that all callers share. triggerExtDownloadLib requests the
 * extension libraries for fetching, and initAENeteqPnn starts an inference session for a jitter
 * model when its own config flag is on.
 */
package com.dratalix.audio.audioenginesdk.enginesession;

import android.content.Context;

import com.dratalix.audio.audioenginesdk.AENeteqJitterPNNJNI;
import com.dratalix.audio.audioenginesdk.AudioEngineAPI;
import com.valdanor.almighty.bean.AlmightyAiCode;
import com.valdanor.almighty.bean.AlmightyAiStatus;
import com.valdanor.almighty.bean.AlmightyCallback;
import com.valdanor.almighty.service.inference.session.SessionInitParam;
import com.valdanor.almighty.service.inference.AiDetector;
import com.valdanor.almighty.service.inference.option.ExecutionMode;
import com.valdanor.core.log.Logger;
import com.valdanor.fdkaac.FdkAAC;
import com.valdanor.pdd_av_foundation.pdd_media_core_api.ExpConfigShell;
import com.valdanor.pinduoduo.dynamic_so.DynamicSoUtil;
import com.valdanor.station.util.SoLoaderUtil;

import java.util.ArrayList;
import java.util.List;

public class AudioEngineSessionCPP {
    private static String TAG = "audio_engine_aeCpp";
    private static final String SO_NAME_ext = "audio_engine_ext";
    private static final String SO_NAME_pnn = "pnn";
    private static final String SO_NAME_fdk = "fdk_aac";
    private static final String SO_NAME_opus_pdd = "opus_pdd";
    //abtest
    private static boolean mABLoadExtSo = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_audio_engine_ab_load_ext_so", "true"));
    /**
     * Set only inside loadSo, which runs under the class lock; it is also read without the lock,
     * as the fast path in loadExtLib and the early return in triggerExtDownloadLib.
     */
    private static boolean loadSoSuccessed_ = false;
    /**
     * Passed to DynamicSoUtil.checkAndFetchSo on each triggerExtDownloadLib call.
     */
    private static com.dratalix.audio.audioenginesdk.enginesession.AudioEngineFetchInfo soFetchInfo = new AudioEngineFetchInfo();
    /**
     * An instance only triggers base library loading; every handle getter is static and needs no
     * instance.
     */
    public AudioEngineSessionCPP() {
        AudioEngineAPI.loadLibrariesOnce(null);
        Logger.i(TAG, "audio engine session create");
    }
    /**
     * Each native method returns a handle as a long. The public getters check library loading
     * before calling any of them and return 0 instead when loading failed.
     */
    private static native long JNIGetPnnDelayMgrHandler();
    private static native long JNIGetAEHandler();
    private static native long JNIGetAEResampleHandler();
    private static native long JNIGetAECodecHandler();
    private static native long JNIGetACMHandler(long aacHandler);
    private static native long JNIGetAacPlayerDecisHandler();
    private static native long JNIGetAacPlayerPcmProHandler();

    public static long getAECodecControlHandler() {
        if(!loadExtLib()) return 0;
        return JNIGetAECodecHandler();
    }

    public static long getACMHandler() {
        if(!loadExtLib()) return 0;

        // Gets an FdkAAC decoder handle with argument 1 and passes it into the native ACM factory.
        // Both values are logged, so a 0 from either step shows up in the log.
        long aacHandler = FdkAAC.getDecoderHandle(1);
        long acmHandler = JNIGetACMHandler(aacHandler);
        Logger.i(TAG, "aachandler:" + aacHandler + " acmHandler:" + acmHandler);
        return acmHandler;
    }

    /**
     * Needs only the base libraries, so it still works when the extension flag is off; it returns
     * 0 if base loading did not succeed.
     */
    public static long getAESessionHandler() {
        Logger.i(TAG, "getAESessionHandler mABLoadSo");
        AudioEngineAPI.loadLibrariesOnce(null);
        if(!AudioEngineAPI.isAudioEngineSoLoaded()) return 0;
        return JNIGetAEHandler();
    }

    public static long getAEResampleHandler() {
        Logger.i(TAG, "getAEResampleHandler");
        AudioEngineAPI.loadLibrariesOnce(null);
        if(!AudioEngineAPI.isAudioEngineSoLoaded()) return 0;
        return JNIGetAEResampleHandler();
    }

    public static long getAacPlayerDecisionHandler(){
        if(!loadExtLib()) return 0;
        long aacPlayerDecisHand = JNIGetAacPlayerDecisHandler();
        Logger.i(TAG, "JNIGetAacPlayerDecisHandler:" + aacPlayerDecisHand);
        return aacPlayerDecisHand;
    }


    public static long getAacPlayerPcmProHandler() {
        if(!loadExtLib()) return 0;
        long aacPlayerPcmProHandler = JNIGetAacPlayerPcmProHandler();
        Logger.i(TAG, "JNIGetAacPlayerPcmProHandler:" + aacPlayerPcmProHandler);
        return aacPlayerPcmProHandler;
    }

    public static long getNeteqPnnHandler() {
        if(!loadExtLib()) return 0;
        long neteqPnnHandler = JNIGetPnnDelayMgrHandler();
        Logger.i(TAG, "getNeteqPnnHandler:" + neteqPnnHandler);
        return neteqPnnHandler;
    }
    public static void loadAudioEngineSo() {
        AudioEngineAPI.loadLibrariesOnce(null);
        Logger.i(TAG, "loadLibrariesOnce");
    }
    /**
     * Base libraries are loaded first. The unlocked check returns quickly once loading has
     * succeeded, and the second check inside the class lock stops two racing threads from both
     * running loadSo. A failed attempt leaves the flag false, so the next call tries again.
     */
    public static boolean loadExtLib() {
        if(!mABLoadExtSo)
            return false;
        loadAudioEngineSo();
        if (loadSoSuccessed_) {
            return true;
        }
        synchronized (AudioEngineSessionCPP.class){
            if (!loadSoSuccessed_) {
                Logger.i(TAG, "loadExtLib");
                loadSo();
            }
        }
        return loadSoSuccessed_;
    }

    private static void loadSo() {
        // The flag becomes true only if all four loads, in this order, return without throwing;
        // any Throwable, including a link error, leaves it false.
        try {
            SoLoaderUtil.loadSo(SO_NAME_opus_pdd);
            SoLoaderUtil.loadSo(SO_NAME_pnn);
            SoLoaderUtil.loadSo(SO_NAME_fdk);
            SoLoaderUtil.loadSo(SO_NAME_ext);
            loadSoSuccessed_ = true;
        } catch (Throwable e) {
            loadSoSuccessed_ = false;
            Logger.e(TAG, "load libaudio_engine_ext.so fdk_aac failed,error=" + e);
            e.printStackTrace();
        }
        if (loadSoSuccessed_) {
            Logger.i(TAG, "libaudio_engine_ext.so fdk_aac load success");
        }
    }

    /**
     * Requests the four extension libraries through DynamicSoUtil, then asks FdkAAC to fetch its
     * own library; it returns at once after a successful load. It loads nothing itself, so loading
     * still happens in loadExtLib.
     */
    public static void triggerExtDownloadLib() {
        if (loadSoSuccessed_) {
            return;
        }
        Logger.i(TAG, "start donwload libaudio_engine_ext.so");
        List<String> donwloadLIstSo = new ArrayList<>();
        donwloadLIstSo.add(SO_NAME_opus_pdd);
        donwloadLIstSo.add(SO_NAME_pnn);//下载pnn
        donwloadLIstSo.add(SO_NAME_ext);//触发libaudio_engine_ext.so下载
        donwloadLIstSo.add(SO_NAME_fdk);//触发libfdk_aac.so下载
        DynamicSoUtil.checkAndFetchSo(donwloadLIstSo, soFetchInfo);
        Logger.i(TAG, "end donwload libaudio_engine_ext.so pnn so download");
        FdkAAC.triggerDownloadLib();
    }

    /**
     * Does nothing unless the PNN config flag is true, and a second flag picks between two model
     * IDs. The same ID binds AENeteqJitterPNNJNI and starts the session. The session result is
     * only logged, so the caller gets no status back.
     */
    public static void initAENeteqPnn(Context context){
        boolean abOpenPnnInit = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_net_eq_pnn_open_6830", "false"));
        Logger.i(TAG, "initAENeteqPnn:" + context + ", abOpenPnnInit:" + abOpenPnnInit);
        if(!abOpenPnnInit) return;

        boolean abUseV2Model = Boolean.parseBoolean(ExpConfigShell.getInstance().getConfig("ab_ae_use_pnn_jitter_v2_model_6910", "false"));
        final String modeID = abUseV2Model ? "aeneteqjittervtwo" : "aeneteqjitter";
        AiDetector detector = AiDetector.create();
        if(detector == null){
            Logger.i(TAG, "AlmightyAiDetector create fail detector null");
        }else {
            AiDetector.bindContext(modeID, AENeteqJitterPNNJNI.class);
            detector.startSession(context, SessionInitParam.createWithBizType(modeID, 0, null, null, 0, ExecutionMode.REALTIME, null, "audio_engine"), new AlmightyCallback<AlmightyAiStatus>() {
                @Override
                public void callback(AlmightyAiStatus status) {
                    // A null status is turned into UNKNOWN_ERROR so that the failure branch logs
                    // it instead of throwing on status.code.
                    if (null == status) {
                        status = new AlmightyAiStatus(AlmightyAiCode.UNKNOWN_ERROR);
                    }
                    if (status.code == AlmightyAiCode.SUCCESS) {
                        Logger.i(TAG, "init success modeID:" + modeID);
                    } else {
                        Logger.i(TAG, "init failed:" + status.toString());
                    }
                }
            });
        }
    }
}
