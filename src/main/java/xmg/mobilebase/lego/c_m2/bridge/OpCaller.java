/*
 * Connects a native script VM to Java handlers for numbered operations and to the timers, idle
 * tasks and frame callbacks that script code schedules. The call entry points wrap each argument's
 * type code and handle into a VMTValue and pass them to callInternal. callInternal picks a handler
 * by op number, falls back to functions stored on the script context or to a process-wide fallback
 * handler, and turns the result back into a raw handle. The scheduling methods store each task in
 * the VM's LegoContext under an integer id that is returned to the script. The matching clear
 * methods look the task up by that id, unhook it and post its release to the UI thread. Many
 * methods that take a VM log and return 0, -1 or null when it is null.
 */
package xmg.mobilebase.lego.c_m2.bridge;

import android.os.Looper;

import com.tencent.mars.xlog.PLog;
import com.valdanor.el.v8.core.ExpressionContext;
import com.valdanor.el.v8.core.ExpressionEvaluator;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.lego.LegoHandler;
import com.valdanor.pinduoduo.lego.dependency.LegoDependency;
import com.valdanor.pinduoduo.lego.log.LegoLog;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.context.FrameListener;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.style.RpDpParser;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.style.WordBreak;
import com.valdanor.pinduoduo.lego.v8.style.WordBreakConverter;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.animation.ViewUtils;
import com.valdanor.pinduoduo.m2.value.DebugProfiler;
import com.valdanor.pinduoduo.m2.value.LegoAbFlags;
import com.valdanor.pinduoduo.m2.value.NativeCallback;
import com.valdanor.pinduoduo.m2.m2function.RouterUrl;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;

import java.util.Locale;

import xmg.mobilebase.lego.ops.JSFunctionCallback;
import xmg.mobilebase.lego.ops.LegoOpFunctions;
import xmg.mobilebase.lego.c_m2.JSFunction;
import xmg.mobilebase.lego.c_m2.VMState;
import xmg.mobilebase.lego.c_m2.VMTValue;
import xmg.mobilebase.lego.c_m2.ValueConverter;
import xmg.mobilebase.lego.c_m2.bezier.StorageFunctions;
import xmg.mobilebase.lego.c_m2.bezier.AnimationFunctions;
import xmg.mobilebase.lego.c_m2.bezier.FetchHandler;
import xmg.mobilebase.lego.c_m2.bezier.TypefaceHelper;
import xmg.mobilebase.lego.c_m2.bezier.ViewStateHandler;
import xmg.mobilebase.lego.c_m2.bezier.BezierAnimations;
import xmg.mobilebase.lego.c_m2.bezier.TimerFunctions;
import xmg.mobilebase.lego.c_m2.bezier.BridgeFunctions;
import xmg.mobilebase.lego.c_m2.bezier.CM2DomFunctions;
import xmg.mobilebase.lego.c_m2.bezier.CoreOps;
import xmg.mobilebase.lego.c_m2.bezier.CM2DomFunctionsOps;
import xmg.mobilebase.lego.c_m2.bezier.CM2LibOps;
import xmg.mobilebase.lego.c_m2.bezier.ListDomBindingsOps;
import xmg.mobilebase.lego.c_m2.bezier.FileFunctionsOps;
import xmg.mobilebase.lego.c_m2.bezier.BezierAnimationsOps;
import xmg.mobilebase.lego.c_m2.bezier.PlaceholderFunctionsOps;
import xmg.mobilebase.lego.c_m2.bezier.LogBufferOps;
import xmg.mobilebase.lego.c_m2.bezier.ViewStateHandlerOps;
import xmg.mobilebase.lego.c_m2.bezier.FetchImageHandler;
import xmg.mobilebase.lego.c_m2.bezier.FileFunctions;
import xmg.mobilebase.lego.c_m2.bezier.ViewFunctions;
import xmg.mobilebase.lego.c_m2.bezier.PlaceholderFunctions;
import xmg.mobilebase.lego.c_m2.bezier.PlaySessionConfigLoader;
import xmg.mobilebase.lego.c_m2.bezier.ListDomBindings;
import xmg.mobilebase.lego.c_m2.bezier.ListCellBridge;
import xmg.mobilebase.lego.c_m2.bezier.CM2Lib;
import xmg.mobilebase.lego.c_m2.bezier.MetricBridge;
import xmg.mobilebase.lego.c_m2.bezier.RouterBridge;
import xmg.mobilebase.lego.c_m2.bezier.VideoHandler;
import xmg.mobilebase.lego.c_m2.bezier.ViewBindings;
import xmg.mobilebase.lego.c_m2.bezier.PopupBridge;
import xmg.mobilebase.lego.c_m2.bezier.UtilBridge;
import xmg.mobilebase.lego.c_m2.bezier.LegoEventBridge;
import xmg.mobilebase.lego.c_m2.bezier.VMFunction;
import xmg.mobilebase.lego.c_m2.extras.ExtrasIdleTask;
import xmg.mobilebase.lego.utils.AttributeModelDecoder;
import xmg.mobilebase.lego.utils.NodeBuilder;

/**
 * Keeps no per-VM state of its own. Per-page state lives in each VM's LegoContext, and the only
 * mutable field is the static fallback handler, which every VM in the process shares.
 */
public class OpCaller {
    private static final String TAG = "Lego.m2.OpCaller";
    /**
     * One zero-length array reused for every call that has no usable arguments. Sharing it works
     * because a zero-length array holds nothing to overwrite, and the recycle loop in
     * callInternal's finally finds no element in it.
     */
    private static final VMTValue[] sEmpty = new VMTValue[0];
    // fallback handler for ops not dispatched here
    private static NativeCallback m2FuncManager;

    /**
     * Asks the host for the version name of its own application, so the value follows the
     * installed host app rather than this library.
     */
    public static String appVersion() {
        return LegoDependency.getHost().getVersionName(LegoDependency.getHost().getApplication());
    }

    /**
     * General entry point for any arity: argument type codes and handles arrive as two parallel
     * arrays. If getOpArgs rejects them, the op still runs, with zero arguments instead of
     * failing.
     */
    public static long call(int opIndex, VMState vm, short[] args, long[] argsHandle) throws Exception {
        // getOpArgs wraps the arrays before callInternal checks the VM for null, so a released VM
        // yields the shared empty array here and then a return value of 0.
        return callInternal(opIndex, vm, getOpArgs(vm, args, argsHandle));
    }

    /**
     * Zero-argument op. It passes the shared empty array, so nothing is allocated for the call.
     */
    public static long call0(int opIndex, VMState vm) throws Exception {
        return callInternal(opIndex, vm, sEmpty);
    }

    /**
     * This method and its siblings call2 through call5 take the arguments as separate type/handle
     * pairs instead of arrays. Each builds an array of exactly its arity with pair n at index n,
     * so handlers can read args[0], args[1] and so on positionally.
     */
    public static long call1(int opIndex, VMState vm,
                             short arg0Type, long arg0) throws Exception {
        VMTValue[] args = new VMTValue[1];
        // The VM is used to wrap the argument before callInternal's null check runs, so this
        // wrapping step sees whatever VM the native side passed in.
        args[0] = VMTValue.fromTypeAndHandle(vm, arg0Type, arg0);
        return callInternal(opIndex, vm, args);
    }

    public static long call2(int opIndex, VMState vm,
                             short arg0Type, long arg0,
                             short arg1Type, long arg1) throws Exception {
        VMTValue[] args = new VMTValue[2];
        args[0] = VMTValue.fromTypeAndHandle(vm, arg0Type, arg0);
        args[1] = VMTValue.fromTypeAndHandle(vm, arg1Type, arg1);
        return callInternal(opIndex, vm, args);
    }

    public static long call3(int opIndex, VMState vm,
                             short arg0Type, long arg0,
                             short arg1Type, long arg1,
                             short arg2Type, long arg2) throws Exception {
        VMTValue[] args = new VMTValue[3];
        args[0] = VMTValue.fromTypeAndHandle(vm, arg0Type, arg0);
        args[1] = VMTValue.fromTypeAndHandle(vm, arg1Type, arg1);
        args[2] = VMTValue.fromTypeAndHandle(vm, arg2Type, arg2);
        return callInternal(opIndex, vm, args);
    }

    public static long call4(int opIndex, VMState vm,
                             short arg0Type, long arg0,
                             short arg1Type, long arg1,
                             short arg2Type, long arg2,
                             short arg3Type, long arg3) throws Exception {
        VMTValue[] args = new VMTValue[4];
        args[0] = VMTValue.fromTypeAndHandle(vm, arg0Type, arg0);
        args[1] = VMTValue.fromTypeAndHandle(vm, arg1Type, arg1);
        args[2] = VMTValue.fromTypeAndHandle(vm, arg2Type, arg2);
        args[3] = VMTValue.fromTypeAndHandle(vm, arg3Type, arg3);
        return callInternal(opIndex, vm, args);
    }

    public static long call5(int opIndex, VMState vm,
                             short arg0Type, long arg0,
                             short arg1Type, long arg1,
                             short arg2Type, long arg2,
                             short arg3Type, long arg3,
                             short arg4Type, long arg4) throws Exception {
        VMTValue[] args = new VMTValue[5];
        args[0] = VMTValue.fromTypeAndHandle(vm, arg0Type, arg0);
        args[1] = VMTValue.fromTypeAndHandle(vm, arg1Type, arg1);
        args[2] = VMTValue.fromTypeAndHandle(vm, arg2Type, arg2);
        args[3] = VMTValue.fromTypeAndHandle(vm, arg3Type, arg3);
        args[4] = VMTValue.fromTypeAndHandle(vm, arg4Type, arg4);
        return callInternal(opIndex, vm, args);
    }

    /**
     * Runs one op and returns a raw VM handle. The switch selects a handler that returns a
     * VMTValue or null; the handle is taken from that value, and the wrapper is recycled. A null
     * result, including from ops that do nothing, becomes 0. A failure is logged and rethrown
     * after the return value is freed. The argument wrappers are recycled after every call made
     * inside the try block, whether the handler succeeds or fails.
     */
    public static long callInternal(int opIndex, VMState vm, VMTValue[] args) throws Exception {
        VMTValue retValue = null;
        // This return comes before the try block, so the finally that recycles the arguments does
        // not run when the VM is null.
        if (vm == null) {
            PLog.i(TAG, "call vm is null (released)");
            return 0;
        }
        try {
            // Labels are not in numeric order; Java rejects duplicate case labels, so a new op
            // must use a number not already present. A handler method may appear under more than
            // one label, and each label then behaves identically.
            switch (opIndex) {
                case 1:
                    retValue = CM2DomFunctionsOps.createElement(vm, args);
                    break;
                case 2:
                    retValue = CoreOps.dispatch(vm, args);
                    break;

                case 279:
                    retValue = BridgeFunctions.goForward(vm, args);
                    break;
                case 287:
                    retValue = CM2Lib.setTimeout(vm, args);
                    break;
                case 288:
                    retValue = CM2Lib.clearTimeout(vm, args);
                    break;
                case 289:
                    retValue = CM2Lib.setInterval(vm, args);
                    break;
                case 290:
                    retValue = CM2Lib.clearInterval(vm, args);
                    break;
                case 292:
                    retValue = CM2Lib.requestAnimationFrame(vm, args);
                    break;
                case 293:
                    retValue = CM2Lib.cancelAnimationFrame(vm, args);
                    break;
                // Both op numbers reach the same image-fetch handler with the same arguments.
                case 296:
                case 330:
                    retValue = FetchImageHandler.fetchImage(vm, args);
                    break;
                case 299:
                    retValue = StorageFunctions.getItem(vm, args);
                    break;
                case 300:
                    retValue = CM2DomFunctions.appendChild(vm, args);
                    break;
                case 301:
                    retValue = CM2DomFunctions.removeElement(vm, args);
                    break;
                case 302:
                    retValue = VideoHandler.isPaused(vm, args);
                    break;
                case 303:
                    retValue = VideoHandler.play(vm, args);
                    break;
                case 304:
                    retValue = VideoHandler.pause(vm, args);
                    break;
                case 305:
                    retValue = StorageFunctions.setItem(vm, args);
                    break;
                case 306:
                    retValue = CM2DomFunctions.setAttribute(vm, args);
                    break;
                case 307:
                    retValue = VideoHandler.isMuted(vm, args);
                    break;

                case 319:
                    retValue = CM2LibOps.legoReport(vm, args);
                    break;

                // Op 318 ignores its arguments and always answers with the integer 1.
                case 318:
                    retValue = VMTValue.fromInt(vm, 1);
                    break;
                case 320:
                    retValue = StorageFunctions.removeItem(vm, args);
                    break;
                case 321:
                    retValue = UtilBridge.fromDp(vm, args);
                    break;
                case 322:
                    retValue = UtilBridge.toDp(vm, args);
                    break;


                case 324:
                    retValue = BridgeFunctions.getSystemInfo(vm, args);
                    break;
                case 325:
                    retValue = BridgeFunctions.addKeyboardListener(vm, args);
                    break;
                case 326:
                    retValue = BridgeFunctions.removeKeyboardListener(vm, args);
                    break;
                case 327:
                    retValue = CM2DomFunctions.isAttachedToWindow2(vm, args);
                    break;

                case 333:
                    retValue = ListDomBindings.scrollHorizontalTo(vm, args);
                    break;

                case 337:
                    retValue = ListDomBindings.scrollRecyclerTo(vm, args);
                    break;

                case 332:
                    retValue = ListDomBindings.spliceCellHorizontal(vm, args);
                    break;

                case 336:
                    retValue = ListDomBindings.spliceRecyclerCell(vm, args);
                    break;

                case 439:
                    retValue = FetchHandler.fetch(vm, args);
                    break;
                case 447:
                    retValue = CM2Lib.getUserAgent(vm, args);
                    break;
                case 443:
                    retValue = BridgeFunctions.putContextValue(vm, args);
                    break;
                case 444:
                    retValue = RouterBridge.getRouterParams(vm, args);
                    break;
                case 445:
                    retValue = CM2Lib.getWindowSize(vm, args);
                    break;
                case 446:
                    retValue = MetricBridge.setStringOption(vm, args);
                    break;
                case 450:
                    retValue = VideoHandler.stop(vm, args);
                    break;
                case 451:
                    retValue = VideoHandler.release(vm, args);
                    break;

                case 452:
                    retValue = ListDomBindings.appendCell(vm, args);
                    break;

                case 453:
                    retValue = ListDomBindings.insertCell(vm, args);
                    break;
                case 454:
                    retValue = ListDomBindings.insertCellAlt(vm, args);
                    break;

                case 455:
                    retValue = ListDomBindings.removeCell(vm, args);
                    break;


                case 456:
                    retValue = ListDomBindings.getCell(vm, args);
                    break;
                case 909:
                    retValue = BridgeFunctions.getContextInfo(vm, args);
                    break;
                case 959:
                    retValue = MetricBridge.setIntOption(vm, args);
                    break;
                case 462:
                    retValue = CM2Lib.getZeroValue(vm, args);
                    break;
                case 463:
                    retValue = BridgeFunctions.getKvBoolean(vm, args);
                    break;
                case 465:
                    retValue = ListDomBindings.appendElements(vm, args);
                    break;
                case 466:
                    retValue = ListDomBindings.insertElements(vm, args);
                    break;
                case 467:
                    retValue = ListDomBindings.replaceElement(vm, args);
                    break;
                case 468:
                    retValue = ListDomBindings.removeElement(vm, args);
                    break;
                case 475:
                    retValue = BezierAnimations.cubicBezier(vm, args);
                    break;
                case 481:
                    retValue = ListDomBindings.scrollListByY(vm, args);
                    break;
                case 482:
                    retValue = ListDomBindings.scrollToIndexWithOffset(vm, args);
                    break;
                case 483:
                    retValue = BridgeFunctions.notifyPageAppear(vm, args);
                    break;
                case 484:
                    retValue = BridgeFunctions.notifyPageDisappear(vm, args);
                    break;
                case 485:
                    retValue = BridgeFunctions.updateLegoState(vm, args);
                    break;
                case 486:
                    retValue = CM2Lib.getElapsedTime(vm, args);
                    break;
                case 487:
                    retValue = BridgeFunctions.notifyPageLoad(vm, args);
                    break;
                case 488:
                    retValue = BridgeFunctions.notifyPageReady(vm, args);
                    break;
                case 489:
                    retValue = CM2DomFunctions.replaceElement(vm, args);
                    break;
                case 490:
                    retValue = CM2DomFunctions.insertChildAt(vm, args);
                    break;
                case 491:
                    retValue = TypefaceHelper.quoteFontFamily(vm, args);
                    break;
                case 492:
                    retValue = AnimationFunctions.compose(vm, args);
                    break;
                case 493:
                    retValue = AnimationFunctions.compress(vm, args);
                    break;
                case 494:
                    retValue = AnimationFunctions.transform(vm, args);
                    break;
                case 495:
                    retValue = AnimationFunctions.copyFileFromAssets(vm, args);
                    break;
                case 496:
                    retValue = AnimationFunctions.reverseFile(vm, args);
                    break;
                case 497:
                    retValue = AnimationFunctions.changeAudioSpeed(vm, args);
                    break;
                case 498:
                    retValue = AnimationFunctions.reverseAudio(vm, args);
                    break;
                case 499:
                    retValue = TypefaceHelper.setSpanStyle(vm, args);
                    break;
                case 500:
                    retValue = UtilBridge.convertPx(vm, args);
                    break;
                case 501:
                    retValue = CM2Lib.parseUrl(vm, args);
                    break;
                case 502:
                    retValue = UtilBridge.stopPropagation(vm, args);
                    break;
                case 503:
                    retValue = UtilBridge.resumePropagation(vm, args);
                    break;
                case 504:
                    retValue = PopupBridge.pop(vm, args);
                    break;
                case 505:
                    retValue = PopupBridge.dismissPopup(vm, args);
                    break;
                case 506:
                    retValue = BridgeFunctions.updateCustomData(vm, args);
                    break;
                case 507:
                    retValue = BridgeFunctions.trackClick(vm, args);
                    break;
                case 508:
                    retValue = BridgeFunctions.trackEvent(vm, args);
                    break;
                case 521:
                    retValue = ListDomBindingsOps.spliceRecyclerCellHorizontal(vm, args);
                    break;
                case 522:
                    retValue = ViewStateHandler.invalidate(vm, args);
                    break;
                case 523:
                    retValue = ViewStateHandler.refresh(vm, args);
                    break;
                case 524:
                    retValue = ViewBindings.play(vm, args);
                    break;
                case 525:
                    retValue = ViewBindings.pause(vm, args);
                    break;
                case 526:
                    retValue = ViewBindings.resume(vm, args);
                    break;
                case 533:
                    retValue = ViewBindings.playRange(vm, args);
                    break;
                case 534:
                    retValue = ViewBindings.playProgressRange(vm, args);
                    break;
                case 535:
                    retValue = ViewBindings.setSource(vm, args);
                    break;
                case 536:
                    retValue = ViewBindings.stop(vm, args);
                    break;
                case 537:
                    retValue = ViewBindings.isPlaying(vm, args);
                    break;
                case 538:
                    retValue = ViewBindings.getProgress(vm, args);
                    break;
                case 539:
                    retValue = ViewBindings.getSpeed(vm, args);
                    break;
                case 540:
                    retValue = ViewBindings.getDuration(vm, args);
                    break;
                case 541:
                    retValue = ViewBindings.reset(vm, args);
                    break;
                case 542:
                    retValue = ViewFunctions.getViewProperty(vm, args);
                    break;
                case 543:
                    retValue = ViewFunctions.clearViewState(vm, args);
                    break;
                case 544:
                    retValue = ViewFunctions.getViewText(vm, args);
                    break;
                case 545:
                    retValue = ViewFunctions.setViewProperty(vm, args);
                    break;
                case 546:
                    retValue = ViewFunctions.resetView(vm, args);
                    break;
                case 611:
                    retValue = BridgeFunctions.reportMonitor(vm, args);
                    break;
                case 612:
                    retValue = CM2DomFunctions.getBoundingRect(vm, args);
                    break;
                case 613:
                    retValue = CM2DomFunctions.getParentNode(vm, args);
                    break;
                case 615:
                    retValue = CM2DomFunctions.getViewTop(vm, args);
                    break;
                case 616:
                    retValue = CM2DomFunctions.getViewLeft(vm, args);
                    break;
                case 617:
                    retValue = CM2Lib.scrollViewPager(vm, args);
                    break;
                case 618:
                    retValue = CM2Lib.getDeviceId(vm, args);
                    break;
                case 619:
                    retValue = BridgeFunctions.reportMonitorWithTag(vm, args);
                    break;

                case 652:
                    retValue = BridgeFunctions.getStoredValue(vm, args);
                    break;
                case 654:
                    retValue = TimerFunctions.setTimeout(vm, args);
                    break;
                case 665:
                    retValue = FileFunctions.mkdirsAsync(vm, args);
                    break;
                case 666:
                    retValue = FileFunctionsOps.appendAssets(vm, args);
                    break;
                case 667:
                    retValue = FileFunctions.readFileAsync(vm, args);
                    break;
                case 668:
                    retValue = FileFunctions.writeFileAsync(vm, args);
                    break;
                case 669:
                    retValue = FileFunctionsOps.getFeatureListVersion(vm, args);
                    break;
                case 670:
                    retValue = FileFunctions.fileExists(vm, args);
                    break;
                case 671:
                    retValue = CM2DomFunctions.getInnerHTML(vm, args);
                    break;
                case 672:
                    retValue = CM2DomFunctions.getNodeName(vm, args);
                    break;
                case 673:
                    retValue = CM2DomFunctions.getLastChild(vm, args);
                    break;
                case 674:
                    retValue = CM2DomFunctions.getParentElement(vm, args);
                    break;
                case 675:
                    retValue = CM2DomFunctions.getFirstChild(vm, args);
                    break;
                case 676:
                    retValue = CM2DomFunctions.getNextSibling(vm, args);
                    break;
                case 677:
                    retValue = CM2DomFunctions.getChildren(vm, args);
                    break;
                case 678:
                    retValue = CM2DomFunctions.getPreviousSibling(vm, args);
                    break;
                case 679:
                    retValue = CM2DomFunctions.hasChildNodes(vm, args);
                    break;
                case 680:
                    retValue = CM2DomFunctions.insertBefore(vm, args);
                    break;
                case 681:
                    retValue = CM2DomFunctions.removeChild(vm, args);
                    break;
                case 682:
                    retValue = CM2DomFunctions.insertAfter(vm, args);
                    break;
                case 683:
                    retValue = CM2DomFunctions.addBefore(vm, args);
                    break;
                case 684:
                    retValue = CM2DomFunctions.replaceNodes(vm, args);
                    break;
                case 685:
                    retValue = CM2DomFunctions.getChildCount(vm, args);
                    break;
                case 686:
                    retValue = CM2DomFunctions.getChildNodes(vm, args);
                    break;
                // Ops 687 and 688 call the same getFirstChild and getLastChild handlers as ops 675
                // and 673, so each of these pairs returns the same result for the same arguments.
                case 687:
                    retValue = CM2DomFunctions.getFirstChild(vm, args);
                    break;
                case 688:
                    retValue = CM2DomFunctions.getLastChild(vm, args);
                    break;
                case 689:
                    retValue = CM2DomFunctions.appendChildren(vm, args);
                    break;
                case 690:
                    retValue = CM2DomFunctions.prependChildren(vm, args);
                    break;
                case 691:
                    retValue = FileFunctionsOps.installAsync(vm, args);
                    break;
                case 692:
                    retValue = FileFunctions.dirExists(vm, args);
                    break;
                case 693:
                    retValue = FileFunctions.readFileSync(vm, args);
                    break;
                case 694:
                    retValue = FileFunctions.writeFileSync(vm, args);
                    break;
                case 695:
                    retValue = FileFunctions.deleteFile(vm, args);
                    break;
                case 696:
                    retValue = RouterBridge.openRouter(vm, args);
                    break;
                case 697:
                    retValue = PlaySessionConfigLoader.addPlaySession(vm, args);
                    break;
                case 698:
                    retValue = PlaySessionConfigLoader.isFaceOverlapping(vm, args);
                    break;
                case 699:
                    retValue = PlaySessionConfigLoader.getFaceDetectionSticker(vm, args);
                    break;
                case 700:
                    retValue = PlaySessionConfigLoader.createHumanFaceSticker(vm, args);
                    break;
                case 701:
                    retValue = PlaySessionConfigLoader.createBodyStickerFilter(vm, args);
                    break;
                case 702:
                    retValue = PlaySessionConfigLoader.removePlaySession(vm, args);
                    break;

                // The flag is read on every call, so changing it at run time switches which
                // animator later op 703 calls use without restarting the VM.
                case 703:
                    if (LegoAbFlags.isUseNewAnimationListener()) {
                        retValue = BezierAnimations.animateBezierValues(vm, args);
                    } else {
                        retValue = BezierAnimations.animateBezier(vm, args);
                    }
                    break;

                case 704:
                    retValue = BezierAnimations.cancelAnimation(vm, args);
                    break;
                case 705:
                    retValue = PopupBridge.updatePopupAlpha(vm, args);
                    break;
                case 706:
                    retValue = BezierAnimations.interpolateValues(vm, args);
                    break;
                case 707:
                    retValue = BezierAnimations.springInterpolate(vm, args);
                    break;

                case 738:
                    retValue = LegoEventBridge.registerEvent(vm, args);
                    break;
                case 739:
                    retValue = LegoEventBridge.unregisterEvent(vm, args);
                    break;
                case 740:
                    retValue = LegoEventBridge.attachViewEvent(vm, args);
                    break;
                case 749:
                    retValue = BridgeFunctions.getMemoryUsage(vm, args);
                    break;
                case 756:
                    retValue = CM2DomFunctions.applyAttributes(vm, args);
                    break;
                case 757:
                    retValue = CM2DomFunctions.getAttribute(vm, args);
                    break;
                case 758:
                    retValue = BezierAnimationsOps.animateLinear(vm, args);
                    break;
                case 759:
                    retValue = BridgeFunctions.getNetworkStatus(vm, args);
                    break;
                case 760:
                    retValue = BridgeFunctions.getPageInfo(vm, args);
                    break;
                case 762:
                    retValue = CM2Lib.getPreference(vm, args);
                    break;
                case 763:
                    retValue = PlaceholderFunctions.returnUndefined(vm, args);
                    break;
                case 764:
                    retValue = CM2Lib.getComponentWidth(vm, args);
                    break;
                case 765:
                    retValue = CM2Lib.getComponentHeight(vm, args);
                    break;
                case 766:
                    retValue = CM2Lib.getNavigationBarHeight(vm, args);
                    break;
                case 769:
                    retValue = CM2Lib.dialPhone(vm, args);
                    break;

                case 774:
                    retValue = ViewFunctions.getViewStyle(vm, args);
                    break;

                case 777:
                    retValue = FileFunctions.resolveDependencyPath(vm, args);
                    break;
                case 866:
                    retValue = BridgeFunctions.getMmkvProvider(vm, args);
                    break;
                case 867:
                    retValue = BridgeFunctions.getAllKeys3(vm, args);
                    break;
                case 868:
                    retValue = BridgeFunctions.containsKey(vm, args);
                    break;
                case 869:
                    retValue = BridgeFunctions.getString(vm, args);
                    break;
                case 870:
                    retValue = BridgeFunctions.setString(vm, args);
                    break;
                case 871:
                    retValue = BridgeFunctions.removeKey(vm, args);
                    break;
                case 872:
                    retValue = BridgeFunctions.clearStore(vm, args);
                    break;
                case 873:
                    retValue = BridgeFunctions.applyKv(vm, args);
                    break;
                case 874:
                    retValue = BridgeFunctions.commitKv(vm, args);
                    break;

                case 951:
                    retValue = VideoHandler.seek(vm, args);
                    break;
                case 952:
                    retValue = VideoHandler.getCurrentTime(vm, args);
                    break;
                case 955:
                    retValue = ViewFunctions.getViewData(vm, args);
                    break;


                case 956:
                    retValue = CM2Lib.createCustomElement(vm, args);
                    break;

                case 957:
                    retValue = CM2Lib.callComponentAction(vm, args);
                    break;

                case 965:
                    retValue = MetricBridge.reportCustomMetric(vm, args);
                    break;
                case 966:
                    retValue = MetricBridge.reportMetricError(vm, args);
                    break;
                case 967:
                    retValue = TypefaceHelper.setSpanStyle2(vm, args);
                    break;

                case 968:
                    retValue = ListCellBridge.appendCells(vm, args);
                    break;
                case 969:
                    retValue = ListCellBridge.insertCells(vm, args);
                    break;
                case 970:
                    retValue = ListCellBridge.replaceCells(vm, args);
                    break;
                case 971:
                    retValue = ListCellBridge.removeCells(vm, args);
                    break;

                case 977:
                    retValue = CM2Lib.getExtraData(vm, args);
                    break;
                case 978:
                    retValue = MetricBridge.trackPage(vm, args);
                    break;

                case 989:
                    retValue = TypefaceHelper.getLayoutDirection(vm, args);
                    break;
                case 990:
                    // Op 990 calls the same trackEvent handler as op 508.
                    retValue = BridgeFunctions.trackEvent(vm, args);
                    break;

                case 992:
                    retValue = BridgeFunctions.preloadLds(vm, args);
                    break;

                case 993:
                    retValue = TypefaceHelper.setFontFamily(vm, args);
                    break;

                case 994:
                    retValue = CM2Lib.getPerfMetrics(vm, args);
                    break;

                case 995:
                    retValue = CM2Lib.newJsonObject(vm, args);
                    break;

                case 996:
                    retValue = BridgeFunctions.getPerformanceStats(vm, args);
                    break;

                case 998:
                    retValue = CM2Lib.getTemplateByLabel(vm, args);

                    break;
                case 999:
                    retValue = MetricBridge.bindNativeCallback(vm, args);
                    break;
                case 1000:
                    retValue = CM2Lib.loadFont(vm, args);
                    break;
                case 1001:
                    retValue = CM2Lib.measureText(vm, args);
                    break;
                case 1002:
                    retValue = DebugProfiler.startCpuProfileJs(vm, args);
                    break;
                case 1003:
                    retValue = DebugProfiler.stopCpuProfileJs(vm, args);
                    break;

                // These three labels run nothing and leave retValue null, so the native caller
                // receives 0.
                case 1004:
                case 1005:
                case 1080:
                    break;
                case 1056:
                    retValue = FetchImageHandler.preloadImages(vm, args);
                    break;
                case 1057:
                    retValue = FetchImageHandler.getImageSize(vm, args);
                    break;
                case 1008:
                    retValue = MetricBridge.loadResource(vm, args);
                    break;
                case 1007:
                    retValue = FetchImageHandler.isImageCached(vm, args);
                    break;
                case 1009:
                    retValue = PlaceholderFunctionsOps.returnEmpty(vm, args);
                    break;

                case 1010:
                    retValue = CM2Lib.toDisplayString(vm, args);
                    break;
                case 1013:
                    retValue = CM2Lib.printAsyncLog(vm, args);
                    break;
                case 1015:
                    retValue = CM2Lib.noOp(vm, args);
                    break;

                case 1060:
                    retValue = LogBufferOps.logInfo(vm, args);
                    break;
                case 1061:
                    retValue = LogBufferOps.logError(vm, args);
                    break;

                case 1064:
                    retValue = MetricBridge.reportMetricErrorWithExtras(vm, args);
                    break;

                case 1065:
                    retValue = TypefaceHelper.setSpans(vm, args);
                    break;

                case 1071:
                    retValue = TypefaceHelper.updateSpanStyle(vm, args);
                    break;
                case 1070:
                    retValue = ViewStateHandler.setProperty(vm, args);
                    break;
                case 1054:
                    retValue = ViewStateHandlerOps.requestLayout(vm, args);
                    break;

                case 1076:
                    retValue = BridgeFunctions.openScheme(vm, args);
                    break;

                case 1077:
                    retValue = CM2Lib.getRafPauseState(vm, args);
                    break;

                case 1078:
                    retValue = CM2Lib.disableRafPause(vm, args);
                    break;

                case 1090:
                    retValue = CM2Lib.startVideoPreload(vm, args);
                    break;

                case 1092:
                    retValue = CM2Lib.stopVideoPreload(vm, args);
                    break;

                case 1091:
                    retValue = CM2Lib.clearVideoPreload(vm, args);
                    break;

                case 1089:
                    retValue = CM2Lib.addVideoPreloadList(vm, args);
                    break;
                case 1082:
                    retValue = CM2Lib.checkViewVisibility(vm, args);
                    break;
                case 1088:
                    retValue = CM2Lib.selectViewPagerItem(vm, args);
                    break;

                case 1079:
                    retValue = ListDomBindings.scrollToCell(vm, args);
                    break;

                case 1081:
                    retValue = ListDomBindings.scrollRecyclerBy(vm, args);
                    break;

                case 1083:
                    retValue = CM2Lib.printRNodeTree(vm, args);
                    break;

                case 1084:
                    retValue = ViewStateHandler.getProperty(vm, args);
                    break;

                case 1096:
                    retValue = ListDomBindings.scrollHorizontalToPosition(vm, args);
                    break;

                case 1097:
                    retValue = ListDomBindings.scrollRecyclerToPosition(vm, args);
                    break;

                case 1098:
                    retValue = ListDomBindings.scrollListToPosition(vm, args);
                    break;

                case 1094:
                    retValue = ListDomBindings.getVisibleIndexes(vm, args);
                    break;

                case 1105:
                    retValue = CM2DomFunctions.releaseNode(vm, args);
                    break;

                case 1102:
                    retValue = TimerFunctions.setInterval(vm, args);
                    break;

                case 1106:
                    retValue = BridgeFunctions.getContextMap(vm, args);
                    break;

                case 1107:
                    retValue = BridgeFunctions.getMmkvById(vm, args);
                    break;
                case 1108:
                    retValue = CM2Lib.setIdleTask(vm, args);
                    break;
                case 1109:
                    retValue = CM2Lib.clearIdleTask(vm, args);
                    break;
                case 1110:
                    // Op 1110 is answered locally by isMainThreadOP, which reports the calling
                    // thread rather than reading any argument.
                    retValue = isMainThreadOP(vm, args);
                    break;
                case 1112:
                    retValue = CM2Lib.disposeComponent(vm, args);
                    break;
                case 1111:
                    retValue = FetchImageHandler.fetchImages(vm, args);
                    break;
                case 1113:
                    retValue = CM2Lib.pauseComponent(vm, args);
                    break;
                case 1114:
                    retValue = CM2Lib.getComponentFlag(vm, args);
                    break;

                // Unmatched numbers take one of two paths: 2048 and above use the context's
                // function table, and below that go through defaultFunctionM2 and the static
                // fallback handler.
                default:
                    // ops from 2048 up are functions registered on the script context
                    if (opIndex >= 2048) {
                        // The function table hangs off the script engine's ExpressionContext. A
                        // null table is treated the same as a missing entry, so an op number with
                        // no registered function always takes the not-found branch.
                        ExpressionContext exprContext = vm.getContext().getScriptEngine().state;
                        VMFunction vmFunction = exprContext.cm2Functions == null ? null : exprContext.cm2Functions.get(opIndex);
                        if (vmFunction == null) {
                            PLog.i("lego:", "op not found: " + opIndex);
                            // A missing function is reported as an ordinary return value instead
                            // of an exception, so the script receives it like any other result.
                            // With op 2050 unregistered, the message is "outer 2050 not a
                            // function"; Locale.ENGLISH keeps the digits ASCII whatever the device
                            // locale is.
                            retValue = VMTValue.fromIntString(vm, 6,
                                    String.format(Locale.ENGLISH, "outer %d not a function", opIndex));
                        } else {
                            retValue = vmFunction.invoke(vm, args);
                        }
                    } else {
                        // Any number below 2048 that matches no case goes to the fallback handler,
                        // which produces the same not-found value when nothing answers.
                        retValue = defaultFunctionM2(opIndex, vm, args);
                    }
                    break;
            }
            // The handle is read before the wrapper is recycled, because after recycle the wrapper
            // is no longer used here; only the raw handle leaves this method.
            if (retValue != null) {
                long result = retValue.getHandle();
                retValue.recycle(vm);
                return result;
            } else {
                // A null result from any branch reaches the native side as 0.
                return 0;
            }
        } catch (Throwable th) {
            // Catching Throwable logs every failure, including errors, with the TAG before it is
            // passed on unchanged to the native caller.
            LegoLog.error(TAG, "call exception", th);
            if (retValue != null) {
                // On failure the pending return value is released with free rather than recycled,
                // because no handle is handed back for it.
                retValue.free(vm);
            }
            throw th;
        } finally {
            // This finally runs on success and on failure, so every wrapper built by the call
            // entry points is recycled once the handler is done. A handler that needs an
            // argument's value later must copy it out before returning.
            if (args != null) {
                for (VMTValue arg : args) {
                    arg.recycle(vm);
                }
            }
        }
    }

    /**
     * Turns a script-side animation frame id into the value context.mapNativeIndex returns for it.
     * With no VM, the id is echoed back unchanged.
     */
    public static int cancelAnimationFrame(VMState vm, int animationId) {
        if (vm == null) {
            PLog.i(TAG, "cancelAnimationFrame vm is null (released)");
            return animationId;
        }
        return vm.getContext().mapNativeIndex(animationId);
    }

    /**
     * Cancels an idle task created by idleTask, using the key that method returned.
     */
    public static void clearIdleTask(VMState vm, int id) {
        if (vm == null) {
            PLog.i(TAG, "clearIdleTask vm is null (released)");
            return;
        }
        LegoContext context = vm.getContext();
        Object task = context.getProperty(id);
        // An unknown id, or an id whose stored property is not an ExtrasIdleTask, does nothing, so
        // calling this twice with the same id is harmless.
        if (task instanceof ExtrasIdleTask) {
            ExtrasIdleTask idle = (ExtrasIdleTask) task;
            // Unhooks the task from the thread pool's main idle handlers, the context property map
            // and the context's idle list, undoing the three registrations made in idleTask.
            ThreadPool.getInstance().removeMainIdleHandler(idle);
            context.removeProperty(id);
            context.removeIdleTask(idle);
            // The task's runCallback is posted to the UI thread with the VM instead of being run
            // inline, following the same pattern clearInterval and clearTimeOut use for their
            // tasks.
            LegoDependency.getHost().runOnUiThread("clearIdleTask", () -> idle.runCallback(vm));
        }
    }

    /**
     * Cancels a task created by setInterval, looked up by the hashCode id that method returned.
     */
    public static void clearInterval(VMState vm, int id) {
        if (vm == null) {
            PLog.i(TAG, "clearInterval vm is null (released)");
            return;
        }
        LegoContext context = vm.getContext();
        // setInterval and setTimeOut create the handler on first use, so a context without one has
        // nothing scheduled to clear.
        if (context.handler == null) {
            return;
        }
        Object task = context.getProperty(id);
        // Any Runnable stored under the id is removed from the handler and the property map. Only
        // an IntervalTask also gets the release step that follows.
        if (task instanceof Runnable) {
            Runnable runnable = (Runnable) task;
            context.handler.removeCallbacks(runnable);
            context.removeProperty(id);
            // The interval's function is released once, through a host task, as for a timeout.
            if (task instanceof CM2Lib.IntervalTask) {
                CM2Lib.IntervalTask intervalTask = (CM2Lib.IntervalTask) task;
                LegoDependency.getHost().runOnUiThread("clearInterval", () -> intervalTask.invokeCallback(vm));
            }
        }
    }

    /**
     * Cancels a task created by setTimeOut. It follows the same steps as clearInterval, but the
     * release step applies to TimeoutTask.
     */
    public static void clearTimeOut(VMState vm, int id) {
        if (vm == null) {
            PLog.i(TAG, "clearTimeOut vm is null (released)");
            return;
        }
        LegoContext context = vm.getContext();
        if (context.handler == null) {
            return;
        }
        Object task = context.getProperty(id);
        if (task instanceof Runnable) {
            Runnable runnable = (Runnable) task;
            context.handler.removeCallbacks(runnable);
            context.removeProperty(id);
            // Only a TimeoutTask gets its invokeCallback posted to the UI thread; any other
            // Runnable stored under the id is just removed.
            if (task instanceof CM2Lib.TimeoutTask) {
                CM2Lib.TimeoutTask timeoutTask = (CM2Lib.TimeoutTask) task;
                LegoDependency.getHost().runOnUiThread("clearTimeOut", () -> timeoutTask.invokeCallback(vm));
            }
        }
    }

    /**
     * Used for op numbers below 2048 that match no case. It asks the static fallback handler first
     * and builds the not-found value itself when nothing answers.
     */
    public static VMTValue defaultFunctionM2(int id, VMState vm, VMTValue[] args) {
        if (vm == null) {
            PLog.i(TAG, "defaultFunctionM2  vm is null (released)");
            return null;
        }
        VMTValue retValue = null;
        // With no handler set, every such op goes straight to the not-found value.
        if (m2FuncManager != null) {
            retValue = m2FuncManager.invoke(id, vm, args);
        }
        // A handler that returns null for an id is treated exactly like a missing handler, so the
        // script receives "outer <id> not a function", e.g. "outer 1200 not a function".
        if (retValue == null) {
            PLog.i("lego:", "op not found: " + id);
            return VMTValue.fromIntString(vm, 6,
                    String.format(Locale.ENGLISH, "outer %d not a function", id));
        } else {
            return retValue;
        }
    }

    /**
     * Resumes node building for this VM through NodeBuilder.continueBuild; with no VM it only
     * logs.
     */
    public static void deserializeRNodeContinue(VMState vm) {
        if (vm == null) {
            PLog.i(TAG, "deserializeRNodeContinue  vm is null (released)");
            return;
        }
        NodeBuilder.continueBuild(vm);
    }

    /**
     * Looks the id up with the context's getPage and returns whatever that gives, typed as Object.
     * A null VM gives null.
     */
    public static Object getElementById(VMState vm, String id) {
        if (vm == null) {
            PLog.i(TAG, "getElementById  vm is null (released)");
            return null;
        }
        return vm.getContext().getPage(id);
    }

    /**
     * Builds the argument wrappers for the array form of call. Type code takes[i] is paired with
     * handle valueHandles[i].
     */
    private static VMTValue[] getOpArgs(VMState vm, short[] takes, long[] valueHandles) {
        VMTValue[] opArgs;
        // Either array being null, the two lengths differing, or the VM being null all give the
        // shared empty array. For example, 2 type codes with 3 handles give zero arguments rather
        // than a partial list.
        if (valueHandles == null || takes == null || takes.length != valueHandles.length || vm == null) {
            opArgs = sEmpty;
        } else {
            opArgs = new VMTValue[valueHandles.length];
            // The loop keeps the native order, so index i of the result is the script's argument
            // i.
            for (int i = 0; i < opArgs.length; i++) {
                opArgs[i] = VMTValue.fromTypeAndHandle(vm, takes[i], valueHandles[i]);
            }
        }
        return opArgs;
    }

    /**
     * Schedules a script function to run when the main thread is idle, and returns the key that
     * clearIdleTask takes. A null VM gives -1.
     */
    public static int idleTask(VMState vm, long functionHandle) {
        if (vm == null) {
            PLog.i(TAG, "idleTask vm is null (released)");
            return -1;
        }
        LegoContext context = vm.getContext();
        // The raw function handle is wrapped in a JSFunction tied to this VM, and the task keeps
        // that wrapper.
        final JSFunction function = new JSFunction(functionHandle, vm);
        // The context's cache key is passed to the task as its page id, which ties the task to the
        // page that scheduled it.
        String pageId = context.getCacheKey();
        ExtrasIdleTask idle = new ExtrasIdleTask(ThreadBiz.Lego, "OpCaller#idleTask", vm, function, pageId);
        // The key is the task object's hashCode, and that is how clearIdleTask later finds the
        // same task in the property map.
        int key = idle.hashCode();
        context.setProperty(key, idle);
        context.addIdleTask(idle);
        // The task is registered with the thread pool only after it is stored in the context, so
        // it is already in the property map and idle list before it can run.
        ThreadPool.getInstance().addMainIdleHandler(idle);
        return key;
    }

    public static void init() {
    }

    /**
     * Compares the main looper with the current thread's looper. A thread with no looper gets null
     * from myLooper, so the answer is false.
     */
    public static boolean isMainThread() {
        return Looper.getMainLooper() == Looper.myLooper();
    }


    /**
     * Handler for op 1110. The argument array is not read; the result is a boolean wrapped for
     * this VM.
     */
    public static VMTValue isMainThreadOP(VMState vm, VMTValue[] values) {
        return VMTValue.fromBoolean(vm, isMainThread());
    }

    /**
     * Decodes a node's attributes into a fresh StyleState and merges them into an existing
     * component. A component that is not a BaseComponent is left untouched.
     */
    public static void legoElement_setAttribute(VMState vm, Object component, int nodeIndex) {
        if (vm == null) {
            PLog.i(TAG, "legoElement_setAttribute vm is null (released)");
            return;
        }
        LegoContext context = vm.getContext();
        if (component instanceof BaseComponent) {
            BaseComponent baseComponent = (BaseComponent) component;
            StyleState styleState = new StyleState(context, true);
            // Attributes are read from the shared NodeBuilder.buffer at nodeIndex, so the buffer
            // must already hold that node's encoded attributes when this runs.
            AttributeModelDecoder.decodeAttributes(vm, styleState, 0, nodeIndex, NodeBuilder.buffer, context);
            // Merging keeps the component's other existing attributes and applies only what was
            // decoded.
            baseComponent.mergeAttribute(styleState);
        }
    }

    /**
     * Splits the page's router URL, stored on the context under "routerUrl", into parts with
     * RouterUrl.buildUrlParts. A missing URL or a null VM gives null.
     */
    public static String[] location(VMState vm) {
        if (vm == null) {
            PLog.i(TAG, "location vm is null (released)");
            return null;
        }
        LegoContext context = vm.getContext();
        // The property is cast to String, so a value of any other type stored under this key
        // throws ClassCastException here.
        String processedUrl = (String) context.getProperty("routerUrl");
        if (processedUrl == null) {
            return null;
        }
        return RouterUrl.buildUrlParts(processedUrl);
    }

    /**
     * Returns the longest prefix of text that fits in the given box, with maxWidth and maxHeight
     * converted to pixels through the context first. Null text or a null VM gives null.
     */
    public static String measureText(VMState vm, String text, double maxWidth, double maxHeight) {
        if (vm == null) {
            PLog.i(TAG, "measureText vm is null (released)");
            return null;
        }
        if (text == null) {
            return null;
        }
        // getFitLength returns a character count, and substring keeps that many characters from
        // the start. If "hello world" fits 5 characters, the result is "hello". The false argument
        // is the same break-all flag that measureText2 computes.
        return text.substring(0, ViewUtils.getFitLength(text, RpDpParser.toPixels(maxWidth, vm.getContext()), RpDpParser.toPixels(maxHeight, vm.getContext()), false));
    }

    /**
     * Same as measureText, but the script chooses how lines may break through a word-break code.
     */
    public static String measureText2(VMState vm, String text, double maxWidth, double maxHeight, int wordBreak) {
        if (vm == null) {
            PLog.i(TAG, "measureText2 vm is null (released)");
            return null;
        }
        if (text == null) {
            return null;
        }
        // The code is converted with WordBreakConverter, and only WordBreak.BREAK_ALL turns the
        // break-all flag on; every other value measures as measureText does.
        int length = ViewUtils.getFitLength(text, RpDpParser.toPixels(maxWidth, vm.getContext()),
                RpDpParser.toPixels(maxHeight, vm.getContext()),
                WordBreakConverter.toWordBreak(wordBreak) == WordBreak.BREAK_ALL);
        return text.substring(0, length);
    }

    /**
     * Returns the host's user-agent string; a null VM gives null.
     */
    public static String navigator(VMState vm) {
        if (vm == null) {
            PLog.i(TAG, "navigator vm is null (released)");
            return null;
        }
        return LegoDependency.getHost().getUserAgent();
    }

    /**
     * Method id 499 builds a node from NodeBuilder's current data and applies span styling to it.
     * Every other id is ignored.
     */
    public static void rNodeOpMethodCall(int methodId, VMState vm) {
        if (methodId == 499) {
            Node node = NodeBuilder.build(vm);
            // If building yields no node, nothing is styled.
            if (node != null) {
                TypefaceHelper.applySpanStyle(vm, node, null);
            }
        }
    }

    /**
     * Registers a custom component type name with the context and returns the index the context
     * assigns to it. A null VM gives -1.
     */
    public static int registerCustomComponent(VMState vm, String type) {
        if (vm == null) {
            PLog.i(TAG, "registerCustomComponent  vm is null (released)");
            return -1;
        }
        LegoContext context = vm.getContext();
        return context.registerComponentIndex(type);
    }

    /**
     * Schedules a script function for the next frame and returns an id for cancelAnimationFrame.
     * Which path is used depends on a flag read on each call; a null VM gives -1.
     */
    public static int requestAnimationFrame(final VMState vm, long functionHandle) {
        if (vm == null) {
            PLog.i(TAG, "requestAnimationFrame vm is null (released)");
            return -1;
        }

        final LegoContext context = vm.getContext();
        // The handle is wrapped once, and both paths use the same JSFunction wrapper.
        final JSFunction callback = new JSFunction(functionHandle, vm);
        if (LegoAbFlags.isUseNewOpFunction6990()) {
            // With the flag on, the function is wrapped in a JSFunctionCallback and registered
            // through LegoOpFunctions, and that registration's id is returned; the FrameListener
            // below is not created.
            JSFunctionCallback callback2 = new JSFunctionCallback(callback);
            return LegoOpFunctions.registerHandler(vm.getContext(), callback2);
        }

        // Otherwise, a FrameListener is handed to the context, and the id invokeNative returns
        // goes back to the script.
        return context.invokeNative(new FrameListener() {
            // Calls the script function with the frame time in nanoseconds, passed as a long
            // argument.
            @Override
            public void onFrame(long frameTimeNanos) {
                if (callback == null) {
                    vm.getContext().getLogger().e(TAG, "requestAnimationFrame fun.getJSFunction() == null");
                } else {
                    try {
                        // A second flag chooses between ExpressionEvaluator.executeVoidFunction
                        // and a direct callVoidJSFunction on the VM; both receive the same frame
                        // time.
                        if (LegoAbFlags.isReportCallFunctionError()) {
                            ExpressionEvaluator.executeVoidFunction(vm, callback, VMTValue.fromLong(vm, frameTimeNanos));
                        } else {
                            vm.callVoidJSFunction(callback, VMTValue.fromLong(vm, frameTimeNanos));
                        }
                    } catch (Exception e) {
                        // Exceptions thrown by the script callback are printed and then dropped,
                        // so they do not reach the code that delivers frames.
                        e.printStackTrace();
                    }
                }

            }

            // On cancel the JSFunction wrapper is released with the VM, which frees the script
            // function held for this frame request.
            @Override
            public void cancel() {
                if (callback != null) {
                    callback.release(vm);
                }
            }
        });
    }

    /**
     * Schedules a repeating task and returns its id for clearInterval. Unlike setTimeOut, the
     * function is kept as a Parser.Node built by ValueConverter. A null VM gives -1.
     */
    public static int setInterval(VMState vm, long functionHandle, long delayHandle) {
        if (vm == null) {
            PLog.i(TAG, "setInterval vm is null (released)");
            return -1;
        }
        LegoContext context = vm.getContext();
        Parser.Node function = ValueConverter.functionNode(functionHandle, vm);
        // The delay handle's raw value is used as the delay, and the task is given the delay as
        // well.
        long delay = delayHandle;
        if (context.handler == null) {
            // The context's handler is created the first time any timer is scheduled, and
            // clearInterval and clearTimeOut depend on it existing.
            context.handler = LegoHandler.createLegoHandler();
        }
        String pageId = context.getCacheKey();
        CM2Lib.IntervalTask intervalTask = new CM2Lib.IntervalTask(vm, delay, function, pageId);
        // The id is the task's hashCode, stored as a context property so clearInterval can find
        // the task to remove it from the handler.
        int opId = intervalTask.hashCode();
        context.setProperty(opId, intervalTask);
        // The post carries a tag and the page's cache key along with the task and delay.
        context.handler.postDelayed("CM2Lib#setInterval", pageId, intervalTask, delay);
        return opId;
    }

    /**
     * Replaces the fallback handler for every VM in the process, because the field is static.
     * Passing null turns the fallback off, so unmatched op numbers below 2048 all return the
     * not-found value.
     */
    public static void setM2FuncManager(NativeCallback bridge) {
        m2FuncManager = bridge;
    }

    /**
     * Schedules a one-shot task and returns its id for clearTimeOut. A null VM gives -1.
     */
    public static int setTimeOut(VMState vm, long functionHandle, long delayHandle) {
        if (vm == null) {
            PLog.i(TAG, "setTimeOut vm is null (released)");
            return -1;
        }
        LegoContext context = vm.getContext();
        // The function handle is wrapped in a JSFunction, which the TimeoutTask keeps.
        JSFunction function = new JSFunction(functionHandle, vm);
        long delay = delayHandle;
        if (context.handler == null) {
            context.handler = LegoHandler.createLegoHandler();
        }
        String pageId = context.getCacheKey();
        CM2Lib.TimeoutTask timeoutTask = new CM2Lib.TimeoutTask(vm, function, pageId);
        // As in setInterval, the task's hashCode is both the property key and the id returned to
        // the script.
        int opId = timeoutTask.hashCode();
        context.setProperty(opId, timeoutTask);
        context.handler.postDelayed("CM2Lib#setTimeOut", pageId, timeoutTask, delay);
        return opId;
    }
}
