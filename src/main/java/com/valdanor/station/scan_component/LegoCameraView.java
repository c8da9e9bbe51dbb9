/*
 * Lego custom component that hosts a CameraPreView inside a FrameLayout and wires it to OCR. The
 * constructor queues an OCR state reset and OCR creation on OcrWorker, and for FragmentActivity
 * hosts it adds a lifecycle observer whose onDestroy releases ImageTask on the same worker.
 * applyCustomProperty stores has_flash, has_rescan and title in fields and pushes them to the
 * preview if it already exists. createView builds the preview from those same fields, so either
 * call may come first. onDomAction maps script actions to preview calls and forwards every action
 * to handleReceiptDomAction. Each overridden entry first asks EfixPatchProxy.proxy and returns
 * early when it reports intercepted.
 */
package com.valdanor.station.scan_component;

import android.arch.lifecycle.DefaultLifecycleObserver;
import android.arch.lifecycle.Lifecycle;
import android.arch.lifecycle.LifecycleObserver;
import android.arch.lifecycle.LifecycleOwner;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewCompat;
import android.util.Log;
import android.widget.FrameLayout;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.lego.v8.component.BaseComponent;
import com.valdanor.pinduoduo.lego.v8.component.BaseCustomComponent;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.threadpool.HandlerBuilder;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.station.biztools.lego.BaseLegoScanComponent;
import com.valdanor.station.biztools.ocr.ImageTask;
import com.valdanor.station.biztools.ocr.OcrComponentManager;
import com.valdanor.station.biztools.ocr.OcrWorker;

import java.util.List;

import org.json.JSONObject;

public class LegoCameraView extends BaseLegoScanComponent {

    private static final String TAG = "LegoCameraView";

    private CameraPreView cameraPreView;
    private String titleAttr = "";
    /**
     * Defaults are flash shown, rescan hidden and an empty title; applyCustomProperty restores
     * them before reading each update.
     */
    private boolean hasFlashAttr = true;
    private boolean hasRescanAttr = false;

    public LegoCameraView(LegoContext context, Node node) {
        super(context, node);
        // When intercepted, none of the OCR setup or observer registration below runs.
        if (EfixPatchProxy.proxy(context, node, this, 2079).intercepted) {
            return;
        }
        // Posts to the main handler and from there onto OcrWorker. resetState and createOcr run
        // back to back in one task, always in that order, on the worker.
        HandlerBuilder.getMainHandler(ThreadBiz.Tool).post("for_camera", () -> OcrWorker.getInstance().post(() -> {
            OcrComponentManager.getInstance().resetState();
            ImageTask.getInstance().createOcr();
        }));
        // Only a FragmentActivity host gets the observer, so other hosts never trigger the
        // onDestroy release.
        if (context.getContext() instanceof FragmentActivity) {
            Lifecycle lifecycle = ((FragmentActivity) context.getContext()).getLifecycle();
            lifecycle.b(mLifecycleObserver);
            lifecycle.a(mLifecycleObserver);
        }
    }

    public static BaseCustomComponent.CustomComponentFactory createComponentBuilder() {
        // Factory through which the Lego framework creates one LegoCameraView per node.
        return new BaseCustomComponent.CustomComponentFactory() {
            @Override
            public BaseComponent<FrameLayout> create(LegoContext context, Node node) {
                return new LegoCameraView(context, node);
            }

            @Override
            public Class<?> getComponentClass() {
                return LegoCameraView.class;
            }
        };
    }

    private LifecycleObserver mLifecycleObserver = new DefaultLifecycleObserver() {
        @Override
        public void onDestroy(LifecycleOwner owner) {
            Logger.i(TAG, "onDestroy");
            // The release is posted to OcrWorker, the same worker the constructor used to create
            // the OCR.
            OcrWorker.getInstance().post(() -> ImageTask.getInstance().release());
        }
    };

    @Override
    public void applyCustomProperty(JSONObject customAttr, StyleState styleState) {
        if (EfixPatchProxy.proxy(customAttr, styleState, this, 2084).intercepted) {
            return;
        }
        PLog.i(TAG, "[PRT] applyCustomProperty");
        // Base scan properties are parsed first, even when customAttr is null.
        parseScanCustomProperty(customAttr);
        if (customAttr != null) {
            try {
                Object hasFlash = customAttr.opt("has_flash");
                Object hasRescan = customAttr.opt("has_rescan");
                Object title = customAttr.opt("title");
                // Resetting before reading makes a key missing from this update revert to its
                // default. A value of the wrong type, such as "false" as a string for has_flash,
                // is ignored and leaves true.
                hasFlashAttr = true;
                hasRescanAttr = false;
                titleAttr = "";
                if (hasFlash instanceof Boolean) {
                    hasFlashAttr = (Boolean) hasFlash;
                }
                if (hasRescan instanceof Boolean) {
                    hasRescanAttr = (Boolean) hasRescan;
                }
                if (title instanceof String) {
                    titleAttr = (String) title;
                }
                // Before createView the preview is null; the fields set here are applied when it
                // is built.
                if (cameraPreView != null) {
                    cameraPreView.setTitleOptions(titleAttr, hasFlashAttr, hasRescanAttr);
                    cameraPreView.setHasSaveBitmap(hasSaveBitmap);
                }
            } catch (Exception e) {
                PLog.e(TAG, Log.getStackTraceString(e));
            }
        }
    }

    @Override
    public FrameLayout createView(LegoContext context, Node node) {
        PatchResult patchResult = EfixPatchProxy.proxy(context, node, this, 2088);
        if (patchResult.intercepted) {
            return (FrameLayout) patchResult.result;
        }
        FrameLayout cameraLayout = new FrameLayout(context.getContext());
        cameraPreView = new CameraPreView(context.getContext());
        cameraPreView.setGetOcrResultListener(this);
        cameraPreView.setTitleOptions(titleAttr, hasFlashAttr, hasRescanAttr);
        // setHasSaveBitmap is called only for true here, leaving the preview's own default
        // otherwise.
        if (hasSaveBitmap) {
            cameraPreView.setHasSaveBitmap(true);
        }
        cameraLayout.addView(cameraPreView);
        // A generated id gives the layout a view id that does not clash with others.
        cameraLayout.setId(ViewCompat.generateViewId());
        return cameraLayout;
    }

    @Override
    public BaseComponent.NodeDescription getNodeDescription() {
        return new BaseComponent.NodeDescription("com.valdanor.station.scan_component.LegoCameraView", -1);
    }

    @Override
    public Parser.Node onDomAction(String action, List<Parser.Node> params) {
        PatchResult patchResult = EfixPatchProxy.proxy(action, params, this, 2086);
        if (patchResult.intercepted) {
            return (Parser.Node) patchResult.result;
        }
        PLog.i(TAG, "[PRT] onDomAction, action:%s", action);
        if (cameraPreView != null) {
            // "start" rescans, "stop" pauses the camera and "flash" sets the torch from the first
            // param. Other actions leave the preview untouched.
            if (NullSafeOps.safeStringEquals("start", action)) {
                cameraPreView.rescan();
            } else if (NullSafeOps.safeStringEquals("stop", action)) {
                cameraPreView.pauseCamera();
            } else if (NullSafeOps.safeStringEquals("flash", action)) {
                boolean on = NullSafeOps.safeListGet(params, 0).m;
                cameraPreView.setTorch(on);
            }
        }
        // Every action, including start, stop and flash, is also forwarded here, even before the
        // preview exists.
        handleReceiptDomAction(action, params);
        // Always returns an undefined node, so no action reports a value back to the caller.
        return Parser.Node.undefinedNode();
    }
}
