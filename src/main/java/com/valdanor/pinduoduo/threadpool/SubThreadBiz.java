/*
 * Lists named sub-business categories, each bound at construction to one parent ThreadBiz group
 * and a short label string. Both values are fixed per constant and are read back through getName
 * and getParent, so a lookup runs from a SubThreadBiz constant to its group and label. Several
 * constants can share a parent; AVSDK, for instance, is the parent of thirty-six constants.
 */
package com.valdanor.pinduoduo.threadpool;

public enum SubThreadBiz {
    /**
     * Each label is a literal chosen per constant rather than derived from the constant name, e.g.
     * PowerStats carries "PwSt" while Location keeps "Location" unchanged.
     */
    PowerStats(ThreadBiz.CS, "PwSt"),
    Location(ThreadBiz.HX, "Location"),
    AutoCleaner(ThreadBiz.HX, "AtClnr"),
    Event(ThreadBiz.CS, "Event"),
    EventDB(ThreadBiz.CS, "EventDB"),
    CellularNetwork(ThreadBiz.AVSDK, "CelluNW"),
    AudioEngine(ThreadBiz.AVSDK, "AudioEngine"),
    RTC(ThreadBiz.AVSDK, "RTC"),
    RTCAudio(ThreadBiz.AVSDK, "RTCAdo"),
    PlayerSdk(ThreadBiz.AVSDK, "PlySDK"),
    PlayerRelease(ThreadBiz.AVSDK, "PlyRelease"),
    Paphos(ThreadBiz.AVSDK, "Paphos"),
    VideoFilterLoader(ThreadBiz.AVSDK, "VFL"),
    AVCpu(ThreadBiz.AVSDK, "cpu"),
    CameraContext(ThreadBiz.AVSDK, "CameCtx"),
    AudioEncoderAndMuxerProcessor(ThreadBiz.AVSDK, "AEMP"),
    VideoEncodePreprocessor(ThreadBiz.AVSDK, "VEPP"),
    SoftVideoEncoder(ThreadBiz.AVSDK, "SVEncoder"),
    GiftMediaCodecDecode(ThreadBiz.AVSDK, "GMCDecode"),
    Rdnotify(ThreadBiz.AVSDK, "Rdnotify"),
    BackGroundController(ThreadBiz.AVSDK, "BGController"),
    AACRecorderImpl(ThreadBiz.AVSDK, "AACRecorder"),
    ReportManager(ThreadBiz.AVSDK, "RepManager"),
    VideoSoftEncoder(ThreadBiz.AVSDK, "VSEncoder"),
    PlayerVideoRender(ThreadBiz.AVSDK, "PlayerVideo"),
    BaseMediaEncoder(ThreadBiz.AVSDK, "BMEncdr"),
    RecoderGLRender(ThreadBiz.AVSDK, "RGLRdr"),
    MediaCodecAudioEncoder(ThreadBiz.AVSDK, "MCAEdr"),
    MediaAudioEncoder(ThreadBiz.AVSDK, "MAEdr"),
    GLTextureView(ThreadBiz.AVSDK, "GLTV"),
    SystemAudioCapture(ThreadBiz.AVSDK, "SACptr"),
    AudioPlay(ThreadBiz.AVSDK, "APly"),
    LivePushHeartbeat(ThreadBiz.AVSDK, "LPHb"),
    LivePushHWEncoder(ThreadBiz.AVSDK, "LPHWE"),
    LivePushSoftEncoder(ThreadBiz.AVSDK, "LPSE"),
    LivePushEncoderGLRender(ThreadBiz.AVSDK, "LPEGLR"),
    PlayerPreloader(ThreadBiz.AVSDK, "PlyPrl"),
    CameraReporter(ThreadBiz.AVSDK, "CameRep"),
    SageraEdit(ThreadBiz.Sagera, "SgEdit"),
    StartUpComponentComplete(ThreadBiz.Startup, "CompComplet"),
    StartUpSingle(ThreadBiz.Startup, "StartUpSingle"),
    RocketTaskDispatcher(ThreadBiz.Startup, "RTDispatcher"),
    RocketCheckMainThreadDispatcher(ThreadBiz.Startup, "RCMTDispatcher"),
    Base(ThreadBiz.Effect, "Base"),
    Face(ThreadBiz.Effect, "Face"),
    Segment(ThreadBiz.Effect, "Segment"),
    Gesture(ThreadBiz.Effect, "Gesture"),
    PhotoTag(ThreadBiz.Effect, "PhotoTag"),
    FaceSwap(ThreadBiz.Effect, "FaceSwap"),
    SegmentHead(ThreadBiz.Effect, "SgHead"),
    SegmentBody(ThreadBiz.Effect, "SgBody"),
    EffectDownload(ThreadBiz.Effect, "EfDld"),
    EffectNativeMonitor(ThreadBiz.Effect, "EfNM"),
    IrisCall(ThreadBiz.Network, "IrisCall"),
    IrisChain(ThreadBiz.Network, "IrisChain"),
    IrisDispatcher(ThreadBiz.Network, "IrisDisp"),
    IrisMultiPointOutputStream(ThreadBiz.Network, "IrisMPOS"),
    IrisRemit(ThreadBiz.Network, "IrisRemit"),
    IrisWorker(ThreadBiz.Network, "IrisWorker"),
    SimpleHTTPD(ThreadBiz.Network, "SimpleHTTPD"),
    AsyncRunner(ThreadBiz.Network, "AsyncRunner"),
    NetBase(ThreadBiz.Network, "NetBase"),
    HybridCallNative(ThreadBiz.Uno, "HybridCN"),
    V8Runtime(ThreadBiz.Uno, "V8Runtime"),
    JsApiWorker(ThreadBiz.Uno, "JsApi"),
    WebHWCapture(ThreadBiz.Uno, "HardwardCapture"),
    MecoDexOptimizer(ThreadBiz.Meco, "DexOptimizer"),
    MecoCompUpdate(ThreadBiz.Meco, "CompUpdate"),
    InitMeco(ThreadBiz.Meco, "InitMeco"),
    FloatWindow(ThreadBiz.CS, "FloatWindow"),
    HideStateChecker(ThreadBiz.CS, "HSC"),
    VitaManager(ThreadBiz.BS, "VitaManager"),
    VitaFetcher(ThreadBiz.BS, "VitaFetcher"),
    MangoFetcher(ThreadBiz.BS, "MangoFetcher"),
    VitaFsOperation(ThreadBiz.BS, "VitaFsOpera"),
    GalerieUpload(ThreadBiz.Network, "GlrUpload"),
    GaleriePartTask(ThreadBiz.Network, "GlrPartTask"),
    IPCInvokerS(ThreadBiz.BS, "IPCIvS"),
    IPCInvokerC(ThreadBiz.BS, "IPCIvC"),
    IPCInvokerBindService(ThreadBiz.BS, "IPCBSr"),
    PapmWorker(ThreadBiz.Papm, "Worker"),
    PapmCaton(ThreadBiz.Papm, "Caton"),
    PapmLeak(ThreadBiz.Papm, "Leak"),
    Pquic(ThreadBiz.Network, "Pquic"),
    LiveAPM(ThreadBiz.Live, "LiveAPM"),
    CsPush(ThreadBiz.CS, "Push"),
    MarketPush(ThreadBiz.CS, "MPush"),
    Oksp(ThreadBiz.STG, "Oksp"),
    QuickCall(ThreadBiz.Network, "QuickCall"),
    ImageSearchCapture(ThreadBiz.Search, "capture"),
    VideoDecoder(ThreadBiz.Sagera, "VideoDecoder"),
    ChatTriggerSync(ThreadBiz.Chat, "TSync"),
    ChatSyncTask(ThreadBiz.Chat, "SyncTask"),
    ChatMSQueue(ThreadBiz.Chat, "MSQ"),
    ChatMSQPrepare(ThreadBiz.Chat, "MSQPrepare"),
    PopupDetector(ThreadBiz.Popup, "Detect"),
    PopupOperation(ThreadBiz.Popup, "Opera"),
    MediaDrm(ThreadBiz.SECURE, "MediaDrm"),
    Test(ThreadBiz.Test, "Test"),
    Au(ThreadBiz.CS, "Au"),
    Pnet(ThreadBiz.Network, "Pnet"),
    PxqCommon(ThreadBiz.PXQ, "PxqC"),
    MooreCommon(ThreadBiz.Moore, "MorC"),
    LivePref(ThreadBiz.Moore, "LivePref"),
    ImageDiskCache(ThreadBiz.Image, "ImgDkC"),
    ImageSource(ThreadBiz.Image, "ImgSrc"),
    ImageLocalDns(ThreadBiz.Image, "ImgDns"),
    SKIN(ThreadBiz.IME, "SKIN"),
    /**
     * Four constants hang off the Reserved group, and their labels ("SubReserved", "Io",
     * "Compute", "Sched") are independent of the parent's own short name "RV".
     */
    Reserved(ThreadBiz.Reserved, "SubReserved"),
    ReservedIo(ThreadBiz.Reserved, "Io"),
    ReservedCompute(ThreadBiz.Reserved, "Compute"),
    ReservedSched(ThreadBiz.Reserved, "Sched"),
    AlmightySingleEvent(ThreadBiz.Almighty, "AlmightySE"),
    DynamicWP(ThreadBiz.CS, "DynamicWP"),
    ImageQualityDetector(ThreadBiz.AVSDK, "IQDtr"),
    LiveVideoPublish(ThreadBiz.Sagera, "LiveVideoPublish"),
    GiftMediaCodecVDecode(ThreadBiz.AVSDK, "GMCVDecode"),
    GiftMediaCodecADecode(ThreadBiz.AVSDK, "GMCADecode"),
    LegoCallNative(ThreadBiz.Lego, "LegoCN"),
    LegoLoad(ThreadBiz.Lego, "LegoLoad"),
    Xlog(ThreadBiz.BC, "Xlog"),
    PreLoad(ThreadBiz.BS, "Preload"),
    Goods(ThreadBiz.Goods, "Goods"),
    /**
     * LocalReport ends the list and, like MediaDrm, sits under SECURE, so members of one group
     * need not be adjacent in declaration order.
     */
    LocalReport(ThreadBiz.SECURE, "LocalReport");
    
    /**
     * Parent group for this constant; many constants share one and a group's members are scattered
     * through the list (CS children appear near the top and again around FloatWindow and
     * DynamicWP), so collecting a group's children means filtering values() by this field.
     */
    private final ThreadBiz parent;
    /**
     * Short label from the constructor; being a private field it does not replace the final
     * Enum.name(), so PowerStats.getName() gives "PwSt" while PowerStats.name() still gives
     * "PowerStats".
     */
    private final String name;

    /**
     * Both arguments are stored as given and, since the fields are final, never reassigned.
     */
    SubThreadBiz(ThreadBiz parent, String name) {
        this.parent = parent;
        this.name = name;
    }

    /**
     * Returns the constructor label, not the Java constant name; see the name field.
     */
    public String getName() {
        return this.name;
    }

    /**
     * Returns the group constant given at declaration; for ImageSearchCapture this is
     * ThreadBiz.Search.
     */
    public ThreadBiz getParent() {
        return this.parent;
    }
}
