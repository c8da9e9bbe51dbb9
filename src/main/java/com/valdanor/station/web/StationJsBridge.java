/*
 * Exposes two JavaScript-callable entry points to a WebView page and sends each call to a native
 * module chosen by name. The constructor fills a name-to-class table. callNative stores a reply
 * callback under the page's identifier, may verify the page URL, makes a fresh module and calls
 * the named method by reflection. invoke derives the module and method names from a single plugin
 * name. Replies go back through ModuleCallback to the container's handleJsCall, wrapped with the
 * identifier and method name. Dispatch failures are reported with codes 60000 to 60002.
 */
package com.valdanor.station.web;

import android.webkit.JavascriptInterface;

import com.google.gson.JsonObject;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.station.web.module.JSBridgeBackToPage;
import com.valdanor.station.web.module.JSBridgeContacts;
import com.valdanor.station.web.module.JSBridgeGetContainerPerformance;
import com.valdanor.station.web.module.JSBridgePageSourceStack;
import com.valdanor.station.web.module.JSBridgeTitanPush;
import com.valdanor.station.web.module.JSBridgeUniPopup;
import com.valdanor.station.web.module.JSStorage;
import com.valdanor.station.web.module.JsApiReponse;
import com.valdanor.station.web.module.JsBridgeAudioPlayModule;
import com.valdanor.station.web.module.JsBridgeBasicSettingModule;
import com.valdanor.station.web.module.JsBridgeCheckUpgrade;
import com.valdanor.station.web.module.JsBridgeClosePageModule;
import com.valdanor.station.web.module.JsBridgeControlBackModule;
import com.valdanor.station.web.module.JsBridgeEncryptModule;
import com.valdanor.station.web.module.JsBridgeFasTicketModule;
import com.valdanor.station.web.module.JsBridgeGallerySelectModule;
import com.valdanor.station.web.module.JsBridgeGetLocationModule;
import com.valdanor.station.web.module.JsBridgeGetNavigationHeight;
import com.valdanor.station.web.module.JsBridgeGetPddAppInfoModule;
import com.valdanor.station.web.module.JsBridgeGetPhotoModule;
import com.valdanor.station.web.module.JsBridgeGetSelectedPackageList;
import com.valdanor.station.web.module.JsBridgeMakePhoneCallModule;
import com.valdanor.station.web.module.JsBridgeMcWechatLogin;
import com.valdanor.station.web.module.JsBridgeNavigateToModule;
import com.valdanor.station.web.module.JsBridgeNavigateToPushRepo;
import com.valdanor.station.web.module.JsBridgeOpenURLModule;
import com.valdanor.station.web.module.JsBridgePlayModule;
import com.valdanor.station.web.module.JsBridgePostEventModule;
import com.valdanor.station.web.module.JsBridgeRedirectToModule;
import com.valdanor.station.web.module.JsBridgeSaveImageModule;
import com.valdanor.station.web.module.JsBridgeSelectDateModule;
import com.valdanor.station.web.module.JsBridgeSendNotificationModule;
import com.valdanor.station.web.module.JsBridgeSetClipboardDataModule;
import com.valdanor.station.web.module.JsBridgeSetRollingAlpha;
import com.valdanor.station.web.module.JsBridgeShareModule;
import com.valdanor.station.web.module.JsBridgeShowPrintersSelectModule;
import com.valdanor.station.web.module.JsBridgeStartPrintingModule;
import com.valdanor.station.web.module.JsBridgeSupportCustomNavigationBar;
import com.valdanor.station.web.module.JsBridgeSystemInfoModule;
import com.valdanor.station.web.module.JsBridgeUpdateGlobalSearchWindowStatus;
import com.valdanor.station.web.module.JsBridgeVideoCaptureModule;
import com.valdanor.station.web.module.JsBridgeVideoUploadModule;
import com.valdanor.station.web.module.JsBridgeWxPayModule;
import com.valdanor.station.web.module.JsBridgegetConnectedPrintersModule;
import com.valdanor.station.web.module.JsWxLaunchMiniProgramModule;
import com.valdanor.station.web.module.NetCallJsApi;
import com.valdanor.station.web.module.StationLogin;
import com.valdanor.station.web.module.StationLoginStatus;
import com.valdanor.station.web.module.StationUserInfoModule;
import com.valdanor.station.web.utils.JsApiCallReporter;
import com.valdanor.station.web.utils.UrlLoadVerifier;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class StationJsBridge {

    /**
     * Maps the page's identifier to its reply callback. Entries are added in callNative and never
     * removed here, so reusing an identifier replaces the earlier callback.
     */
    private Map<Integer, JsApiCallback> callbacks = new HashMap<>();
    /**
     * Maps a bridge name to its module class and is filled once by the constructor. Two names may
     * share one class, in which case the method name decides the behaviour.
     */
    private Map<String, Class<? extends JsApiModule>> modules = new HashMap<>();

    /**
     * Every new module gets this context, and ModuleCallback delivers each reply through
     * host.host.handleJsCall.
     */
    JsApiContext host;
    /**
     * URL verification runs only when this flag is true and the experiment switch checked in
     * callNative is also on.
     */
    private boolean safeCheckEnabled;

    /**
     * Builds a bridge with URL verification off.
     */
    public StationJsBridge(JsApiContext host) {
        this(host, false);
    }

    public StationJsBridge(JsApiContext host, boolean safeCheckEnabled) {
        this.host = host;
        this.safeCheckEnabled = safeCheckEnabled;
        NullSafeOps.safeMapPut(modules, "StationLoginStatus", StationLoginStatus.class);
        NullSafeOps.safeMapPut(modules, "NetCallJsApi", NetCallJsApi.class);
        NullSafeOps.safeMapPut(modules, "Module_closePage", JsBridgeClosePageModule.class);
        NullSafeOps.safeMapPut(modules, "Module_login", StationLogin.class);
        NullSafeOps.safeMapPut(modules, "Module_getUserInfo", StationUserInfoModule.class);
        NullSafeOps.safeMapPut(modules, "Module_navigateTo", JsBridgeNavigateToModule.class);
        NullSafeOps.safeMapPut(modules, "Module_redirectTo", JsBridgeRedirectToModule.class);
        NullSafeOps.safeMapPut(modules, "Module_postEvent", JsBridgePostEventModule.class);
        NullSafeOps.safeMapPut(modules, "Module_saveImage", JsBridgeSaveImageModule.class);
        NullSafeOps.safeMapPut(modules, "Module_getLocation", JsBridgeGetLocationModule.class);
        // startLocate reuses the location module, and the method name sent by the page picks which
        // of its methods runs.
        NullSafeOps.safeMapPut(modules, "Module_startLocate", JsBridgeGetLocationModule.class);
        NullSafeOps.safeMapPut(modules, "Module_getSelectedPackageList", JsBridgeGetSelectedPackageList.class);
        NullSafeOps.safeMapPut(modules, "Module_navigateToPushRepo", JsBridgeNavigateToPushRepo.class);
        NullSafeOps.safeMapPut(modules, "Module_makePhoneCall", JsBridgeMakePhoneCallModule.class);
        NullSafeOps.safeMapPut(modules, "Module_setClipboardData", JsBridgeSetClipboardDataModule.class);
        NullSafeOps.safeMapPut(modules, "Module_getConnectedPrinters", JsBridgegetConnectedPrintersModule.class);
        NullSafeOps.safeMapPut(modules, "Module_showPrintersSelect", JsBridgeShowPrintersSelectModule.class);
        NullSafeOps.safeMapPut(modules, "Module_startPrinting", JsBridgeStartPrintingModule.class);
        NullSafeOps.safeMapPut(modules, "Module_play", JsBridgePlayModule.class);
        NullSafeOps.safeMapPut(modules, "Module_wxLaunchMiniProgram", JsWxLaunchMiniProgramModule.class);
        NullSafeOps.safeMapPut(modules, "Module_getSystemInfo", JsBridgeSystemInfoModule.class);
        NullSafeOps.safeMapPut(modules, "Module_wxPay", JsBridgeWxPayModule.class);
        NullSafeOps.safeMapPut(modules, "Module_selectDate", JsBridgeSelectDateModule.class);
        NullSafeOps.safeMapPut(modules, "Module_checkUpgrade", JsBridgeCheckUpgrade.class);
        NullSafeOps.safeMapPut(modules, "Module_getPhoto", JsBridgeGetPhotoModule.class);
        NullSafeOps.safeMapPut(modules, "Module_mcWechatLogin", JsBridgeMcWechatLogin.class);
        NullSafeOps.safeMapPut(modules, "Module_getNavigationHeight", JsBridgeGetNavigationHeight.class);
        NullSafeOps.safeMapPut(modules, "Module_setRollingAlpha", JsBridgeSetRollingAlpha.class);
        NullSafeOps.safeMapPut(modules, "Module_wxShare", JsBridgeShareModule.class);
        NullSafeOps.safeMapPut(modules, "Module_supportCustomNavigationBar", JsBridgeSupportCustomNavigationBar.class);
        NullSafeOps.safeMapPut(modules, "Module_updateGlobalSearchWindowStatus", JsBridgeUpdateGlobalSearchWindowStatus.class);
        NullSafeOps.safeMapPut(modules, "Module_sendNotification", JsBridgeSendNotificationModule.class);
        NullSafeOps.safeMapPut(modules, "Module_pageSourceStack", JSBridgePageSourceStack.class);
        NullSafeOps.safeMapPut(modules, "Module_backToPage", JSBridgeBackToPage.class);
        NullSafeOps.safeMapPut(modules, "Module_fasTicket", JsBridgeFasTicketModule.class);
        NullSafeOps.safeMapPut(modules, "Module_audioPlay", JsBridgeAudioPlayModule.class);
        NullSafeOps.safeMapPut(modules, "Module_getContainerPerformance", JSBridgeGetContainerPerformance.class);
        NullSafeOps.safeMapPut(modules, "Module_videoCapture", JsBridgeVideoCaptureModule.class);
        NullSafeOps.safeMapPut(modules, "Module_gallerySelect", JsBridgeGallerySelectModule.class);
        NullSafeOps.safeMapPut(modules, "Module_videoUpload", JsBridgeVideoUploadModule.class);
        NullSafeOps.safeMapPut(modules, "Module_basicSetting", JsBridgeBasicSettingModule.class);
        NullSafeOps.safeMapPut(modules, "Module_getContacts", JSBridgeContacts.class);
        NullSafeOps.safeMapPut(modules, "Module_openURL", JsBridgeOpenURLModule.class);
        NullSafeOps.safeMapPut(modules, "Module_controlBack", JsBridgeControlBackModule.class);
        NullSafeOps.safeMapPut(modules, "Module_getPddAppInfo", JsBridgeGetPddAppInfoModule.class);
        NullSafeOps.safeMapPut(modules, "Module_encrypt", JsBridgeEncryptModule.class);
        // These three names, like StationLoginStatus and NetCallJsApi above, lack the Module_
        // prefix. invoke always adds that prefix, so these modules can only be reached by calling
        // callNative directly.
        NullSafeOps.safeMapPut(modules, "JSUniPopup", JSBridgeUniPopup.class);
        NullSafeOps.safeMapPut(modules, "PDDTitanPush", JSBridgeTitanPush.class);
        NullSafeOps.safeMapPut(modules, "JSStorage", JSStorage.class);
    }

    /**
     * Only a WebActivity or WebFragment container yields its current URL. Any other or missing
     * container yields an empty string, and that empty string is what the verifier receives.
     */
    private String getPageUrl() {
        if (host == null || host.host == null) {
            return "";
        }
        if (host.host instanceof WebActivity) {
            return ((WebActivity) host.host).getCurrentUrl();
        }
        if (host.host instanceof WebFragment) {
            return ((WebFragment) host.host).getCurrentUrl();
        }
        return "";
    }

    /**
     * The error reaches the page only if a callback was stored under callbackId. For a negative
     * identifier nothing was stored, so the failure appears only in the log.
     */
    private void sendError(int callbackId, int errorCode) {
        PLog.e("StationBridge", "call native failed callbackId=%s,errorCode=%s", callbackId, errorCode);
        JsApiReponse response = new JsApiReponse<String>(false, errorCode, "failed", null);
        ConsumerUtil.CollectionOptional.ofNullable(NullSafeOps.safeMapGet(callbacks, callbackId)).ifPresent(c -> deliverResponse(response, c));
    }

    /**
     * Errors are sent through onResult, so the page gets them in the same identifier/name/response
     * wrapper as normal results.
     */
    private static void deliverResponse(JsApiReponse response, JsApiCallback callback) {
        callback.onResult(response);
    }

    /**
     * Called by the page with a module name, a method name, the raw request string and a reply
     * identifier. On success the module answers later through the stored callback. Otherwise one
     * of three error codes is sent back.
     */
    @JavascriptInterface
    public void callNative(String jsModuleName, String jsMethods, String request, int identifier) {
        PLog.i("StationBridge", "callNative, module: %s, method:%s, param: %s", jsModuleName, jsMethods, request);
        JsApiCallReporter.report(host, jsModuleName, jsMethods);
        // The callback is stored before any check so the error paths below can find it. A negative
        // identifier skips this, yet the module still runs and receives whatever the map holds for
        // that key.
        if (identifier >= 0) {
            NullSafeOps.safeMapPut(callbacks, identifier, new ModuleCallback(identifier, jsMethods));
        }

        //增加安全性处理
        boolean verify = true;
        // With the constructor flag false, or the switch off, verify stays true and dispatch goes
        // ahead without a URL check.
        if (safeCheckEnabled && AbTest.isTrue("ab_web_safe_polish_53000", false)) {
            verify = UrlLoadVerifier.getInstance().verifyUrlWithModule(getPageUrl(), "js_bridge", false, jsModuleName, jsMethods);
        }
        if (!verify) {
            // 60000 means the verifier rejected this page URL for this module and method.
            sendError(identifier, 60000);
            return;
        }

        Class<? extends JsApiModule> moduleClz = NullSafeOps.safeMapGet(modules, jsModuleName);
        if (moduleClz == null) {
            // 60001 covers both an unknown module name and a module that cannot be created.
            sendError(identifier, 60001);
            return;
        }
        JsApiModule jsApiModule = null;
        try {
            // A new instance is made for each call, so modules keep no state between calls. The
            // class needs an accessible no-arg constructor, and a failure in it or in setContext
            // also gives 60001.
            jsApiModule = moduleClz.newInstance();
            jsApiModule.setContext(host);
        } catch (Exception ignored) {
            sendError(identifier, 60001);
            return;
        }
        try {
            // getMethod finds only public methods with exactly these parameter types. For example,
            // closePage must be declared as closePage(String, JsApiCallback); any other signature
            // throws NoSuchMethodException and ends up as 60002.
            Method method = moduleClz.getMethod(jsMethods, String.class, JsApiCallback.class);
            // Only annotations retained at run time show up here, so the JsInterface mark is what
            // whitelists a public method for page calls.
            Annotation[] annotations = method.getDeclaredAnnotations();
            PLog.w("StationBridge", "annotations size: %d", annotations.length);
            boolean scanJsInterface = false;
            for (Annotation annotation : annotations) {
                if (annotation instanceof JsInterface) {
                    scanJsInterface = true;
                    break;
                }
            }
            if (scanJsInterface) {
                // The request string is passed on unparsed, and each module reads it and replies
                // through the callback itself.
                method.invoke(jsApiModule, request, NullSafeOps.safeMapGet(callbacks, identifier));
            } else {
                sendError(identifier, 60002);
            }
        } catch (Exception ignored) {
            // This catch also receives the wrapper exception that reflection raises when the
            // module method itself throws. As a result, the page sees the same 60002 for a missing
            // method, an unmarked method and a module that failed while running.
            sendError(identifier, 60002);
        }
    }

    /**
     * Shorter entry point in which the plugin name serves as both method name and module suffix.
     * For example, invoke("closePage", "{\"identifier\":3,\"request\":{}}") becomes
     * callNative("Module_closePage", "closePage", "{}", 3).
     */
    @JavascriptInterface
    public void invoke(String plugin, String request) {
        JsonObject json = JsonUtil.fromJson(request, JsonObject.class);
        // Both fields must be present. If identifier is missing, the call throws here before
        // callNative runs, so no callback is stored and no error reply is possible.
        int identifier = json.get("identifier").getAsInt();
        // request must be a JSON object; any other type throws. The object is serialised back to
        // text because modules take a String.
        String params = json.get("request").getAsJsonObject().toString();
        String ref = "Module_" + plugin;
        callNative(ref, plugin, params, identifier);
    }

    /**
     * Reply channel for one call. It tags each payload with the call's identifier and method name
     * so the page can match it to the request that started it.
     */
    private class ModuleCallback implements JsApiCallback {

        private String methodName;
        private int callbackId;

        public ModuleCallback(int callbackId, String jsMethods) {
            methodName = jsMethods;
            this.callbackId = callbackId;
        }

        @Override
        public void onResult(JsApiReponse res) {
            try {
                JSONObject json = new JSONObject();
                json.put("identifier", getCallbackId());
                json.put("name", getMethodName());
                // Gson serialises the whole response object, and the org.json check below then
                // replaces the data field.
                JSONObject response = new JSONObject(JsonUtil.toJson(res));
                // org.json data is JSON already: Gson would write out its fields instead
                if (res.data instanceof JSONObject || res.data instanceof JSONArray) {
                    response.put("data", res.data);
                }
                json.put("response", response);
                // A null host or container throws here. The exception is only printed, so the page
                // never gets this reply.
                host.host.handleJsCall(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onEvent(JSONObject res) {
            try {
                JSONObject json = new JSONObject();
                json.put("identifier", getCallbackId());
                json.put("name", getMethodName());
                json.put("response", res);
                host.host.handleJsCall(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public String getMethodName() {
            return methodName;
        }

        public int getCallbackId() {
            return callbackId;
        }
    }
}
