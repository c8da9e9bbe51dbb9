/*
 * Hosts one web page in an embedded WebView and links it to native features. handleIntent checks
 * the entry URL and reads page options from its query string into pageSettingInfo; initViews then
 * sets up the view, clients and bridge and loads the page. Page script reaches native code through
 * the "deliver" interface. Native code calls back into the page by evaluating onXNativeEvent and
 * onXJsApiResponse. Chooser, capture and printer requests keep their callbacks in fields until
 * onActivityResult answers them. Back handling, error-report throttling and timing records share
 * per-instance state.
 */
package com.valdanor.station.web;

import android.Manifest;
import android.app.Application;
import android.app.PddActivityThread;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvetor.android.common.useragent.UserAgentHelper;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.apm.crash.capture.CrashPlugin;
import com.valdanor.pinduoduo.basekit.commonutil.NumberUtils2;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ActivityUtil;
import com.valdanor.station.R;
import com.valdanor.station.apm.monitor.ApmPageUtils;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.interfaces.ScrollableView;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.biztools.utils.state.SessionState;
import com.valdanor.station.biztools.image.StationFileProvider;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.functional.ServiceEnv;
import com.valdanor.station.uikit.util.AbUtils;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.util.UriUtil;
import com.valdanor.station.util.DeviceRomUtil;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.web.cache.EmptyWebView;
import com.valdanor.station.web.init.MecoInitializer;
import com.valdanor.station.web.module.JSBridgeGetContainerPerformance;
import com.valdanor.station.web.module.JsApiReponse;
import com.valdanor.station.web.module.JsBridgeGallerySelectModule;
import com.valdanor.station.web.module.JsBridgeVideoCaptureModule;
import com.valdanor.station.web.module.JsBridgegetConnectedPrintersModule;
import com.valdanor.station.web.report.WebErrorTrack;
import com.valdanor.station.web.report.WebTrackUtil;
import com.valdanor.station.web.utils.CookieUtils;
import com.valdanor.station.web.utils.UrlLoadVerifier;
import com.valdanor.station.web.utils.WebImmersiveUtils;
import com.valdanor.station.web.utils.WebSwitch;
import com.valdanor.toast.ToastUtil;
import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import garnolix.webkit.JsResult;
import garnolix.webkit.SslErrorHandler;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebResourceError;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;
import garnolix.webkit.extension.OnScrollChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends BaseStationActivity implements ScrollableView, WebBridgeHost {


    /**
     * Log tag for every PLog and Logger call in this activity, including those in the inner
     * clients.
     */
    private static final String TAG = "Station.WebActivity";

    /**
     * Value of the _pdd_sbs query parameter that applyStatusBarStyle maps to
     * setScrollEnabled(false).
     */
    private static final String LIGHT_STATUS_BAR = "1";
    /**
     * Value applyStatusBarStyle uses when _pdd_sbs is absent or empty; it maps to
     * setScrollEnabled(true).
     */
    private static final String TRANSPARENT_STATUS_BAR = "3";

    /**
     * isWhiteListed uses this host list when ServiceEnv.getEnv() is below 2.
     */
    public static final List<String> primaryCashierHosts = Arrays.asList("cashier.primary-shop.example");
    /**
     * isWhiteListed uses this host list when ServiceEnv.getEnv() is 2 or above.
     */
    public static final List<String> secondaryCashierHosts = Arrays.asList("cashier.secondary-shop.example");

    /**
     * Holds the full-screen view the page hands to onShowCustomView; it is emptied and hidden
     * again in onHideCustomView.
     */
    private FrameLayout customViewContainer;
    /**
     * Set in initViews and set to null in onRenderProcessGone, which is why later callers check it
     * for null.
     */
    private WebView webView;
    /**
     * Entry URL taken from the intent, possibly upgraded to https; it is the URL loaded at start
     * and the URL sent in error and cost reports.
     */
    private String pageUrl;
    /**
     * Single-URI chooser callback from openFileChooser; each result path passes it one value and
     * then clears it.
     */
    private ValueCallback<Uri> uriChooserCallback;
    /**
     * Multi-URI chooser callback from onShowFileChooser; handleMultiPhotoResult, the video branch
     * of onActivityResult and cancelPendingCallbacks each answer it and then clear it.
     */
    private ValueCallback<Uri[]> fileChooserCallback;
    WebChromeClient.CustomViewCallback customViewCallback;
    /**
     * Photo path reported by the image chooser, kept as a URI so handleMultiPhotoResult can return
     * it when the result intent is null.
     */
    private Uri cameraImageUri;
    ConstraintLayout topBar;

    private TextView titleView;
    WebPageSettingInfo pageSettingInfo;

    /**
     * Set through setPrinterCallback and answered when request code 2 returns RESULT_OK.
     */
    private ResultCallback<JsApiReponse> printerCallback;
    private ResultCallback<String> videoSelectCallback;
    private ResultCallback<String> videoCaptureCallback;
    /**
     * Absolute path of the file that startVideoCapture asks the camera to write; it becomes the
     * "path" in the capture result and is cleared after either outcome.
     */
    private String videoCapturePath;

    /**
     * True while a full-screen custom view covers the WebView; handleBackPress uses it to close
     * that view.
     */
    private boolean customViewShowing;
    /**
     * Cached on first use by isVideoUrl from configuration, so later configuration changes are not
     * seen by this instance.
     */
    private String[] videoTypeSuffixes;
    /**
     * Volatile because onPageStarted writes it on the WebView callback thread and getCurrentUrl
     * may be read from other threads; handleBackPress uses it to decide whether to go back.
     */
    private volatile String currentUrl;

    /**
     * Set by handleIntent when the entry URL fails verification, so initViews skips loadUrl while
     * the activity finishes.
     */
    private boolean loadBlocked = false;

    /**
     * Timing and load flags filled in onCreate and initViews and handed out through
     * getPerformanceData.
     */
    private JSBridgeGetContainerPerformance.PerformanceData performanceData = new JSBridgeGetContainerPerformance.PerformanceData();

    /**
     * When true and the AB switch allows it, the back key is passed to the page as an onBackPress
     * event instead of being handled natively.
     */
    private boolean jsBackBlocked = false;

    /**
     * Counts calls to shouldReportError across all error callbacks and onDestroy; it stops growing
     * at Integer.MAX_VALUE so it cannot overflow.
     */
    private int errorTrackCount = 0;
    private int maxErrorReportCount;
    /**
     * Elapsed-realtime timestamps keyed by lifecycle stage ("oncreate_start", "oncreate_end",
     * "onresume_end", "onpagefinish"), sent in the cost report from onDestroy.
     */
    private Map<String, Long> timeRecords = new HashMap<>();

    /**
     * Last vertical scroll offset from the WebView's scroll listener, returned by getScrollOffset;
     * it stays 0 below API 23, where no listener is set.
     */
    private int scrollY = 0;
    private View.OnScrollChangeListener scrollChangeListener;
    /**
     * Height divided by width of the first frame of the last probed video URL; 0 means no probe
     * has finished, which leaves orientation alone in onShowCustomView.
     */
    private float videoAspectRatio = 0;

    public WebActivity() {
        // Reads the error-report limit from configuration; a missing or unparsable value gives 20,
        // so with the default the 21st call to shouldReportError is the first to return true.
        maxErrorReportCount = NumberUtils2.parseIntSafely(Configuration.getInstance().getConfiguration("station_web.max_report_cnt", "20"), 20);
    }

    /**
     * Parses data as a JSON object and sends {"name": event, "response": data} to the page's
     * onXNativeEvent. If data is not a valid JSON object the exception is caught and nothing is
     * sent.
     */
    private void sendJsEvent(String event, String data) {
        JSONObject jsObject = new JSONObject();
        try {
            jsObject.put("name", event);
            jsObject.put("response", new JSONObject(data));

            String statement = String.format("onXNativeEvent(%s)", jsObject);
            PLog.i(TAG, "jsEvent:" + statement);
            if (webView != null) {
                webView.evaluateJavascript(statement, WebActivity::ignoreEvalResultQuietly);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-op callback for evaluateJavascript; the value returned by the page is not used.
     */
    private static void ignoreEvalResultQuietly(Object value) {
    }

    @Override
    public void sendJsEvent(JSONObject event) {
        // Public form of sendJsEvent, for callers that have already built the whole event object,
        // so no parsing happens here.
        String statement = String.format("onXNativeEvent(%s)", event);
        PLog.i(TAG, "jsEvent:" + statement);
        if (webView != null) {
            webView.evaluateJavascript(statement, WebActivity::ignoreEvalResultQuietly);
        }
    }

    /**
     * Wraps any payload in a success response with code 0 and message "ok"; null gives a response
     * with no data, as used for onBackPress and onPageShow.
     */
    private <T> JsApiReponse wrapJsResponse(T o) {
        return new JsApiReponse<>(true, 0, "ok", o);
    }

    private void onExitClick(View view) {
        // The toolbar exit button follows the same rules as the hardware back key, apart from the
        // jsBackBlocked check in onKeyDown.
        handleBackPress();
    }

    @Override
    public void initViews() {
        // Runs before the views are looked up because it works only on the window's system UI
        // flags and pageSettingInfo.
        applyStatusBarStyle();
        topBar = findViewById(R.id.cl_toolbar);
        webView = findViewById(R.id.wv);
        customViewContainer = findViewById(R.id.fl_palyer_ontainer);
        // Without the WebView nothing else can be configured, so the title, clients and page load
        // are all skipped.
        if (this.webView == null) {
            PLog.e(TAG, "webview = null");
            return;
        }
        WebSettings localWebSettings = this.webView.getSettings();
        PLog.i(TAG, "webview getUserAgentString = " + localWebSettings.getUserAgentString());

        findViewById(R.id.ll_exit).setOnClickListener(this::onExitClick);

        titleView = findViewById(R.id.tv_title);
        // Must come after topBar and customViewContainer are assigned, because refreshTopBarMargin
        // touches both.
        refreshTopBarMargin();

        if (isAtBottom()) {
            setTranslucentStatusBar();
        }

        if (isHideBackButtonEnabled()) {
            findViewById(R.id.ll_exit).setVisibility(View.GONE);
        }
        // Shows the "title" query parameter at once; onReceivedTitle may replace it later with the
        // page's own title.
        NullSafeOps.safeSetText(titleView, dispatchAppBackground());

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            localWebSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
        localWebSettings.setAppCacheEnabled(true);
        // Overrides the default user agent logged just above with the business user agent for
        // every request this WebView makes.
        String userAgent = UserAgentHelper.getBizUserAgent();
        localWebSettings.setUserAgentString(userAgent);
        localWebSettings.supportMultipleWindows();
        localWebSettings.setAllowContentAccess(true);
        localWebSettings.setSaveFormData(true);
        localWebSettings.setLoadsImagesAutomatically(true);
        localWebSettings.setJavaScriptEnabled(true);
        localWebSettings.setDomStorageEnabled(true);
        localWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        localWebSettings.setDatabaseEnabled(false);
        this.webView.setDownloadListener(new DownloadStartListener());


        // Initial scale is given as a percentage; the wide viewport and overview mode set below
        // also affect how the page fits.
        this.webView.setInitialScale(68);
        localWebSettings.setDefaultTextEncodingName("UTF-8");
        this.webView.setEnabled(true);
        this.webView.setDrawingCacheEnabled(true);
        this.webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.setAlwaysDrawnWithCacheEnabled(true);
        localWebSettings.setSupportZoom(true);
        localWebSettings.setBuiltInZoomControls(true);

        localWebSettings.setUseWideViewPort(true);
        localWebSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        localWebSettings.setLoadWithOverviewMode(true);

        this.webView.setWebViewClient(new PageLoadClient());

        // The scroll listener on View exists only from API 23, so scrollY and the forwarded
        // listener are not updated on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.webView.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // Stored before forwarding so getScrollOffset already returns the new value
                    // when the outer listener runs.
                    WebActivity.this.scrollY = scrollY;
                    if (scrollChangeListener != null) {
                        scrollChangeListener.onScrollChange(v, scrollX, scrollY, oldScrollX, oldScrollY);
                    }
                }
            });
        }
        this.webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                if (consoleMessage == null) {
                    return false;
                }
                // Mirrors page console output into the native log with level, source and line,
                // then lets the default handling run.
                PLog.i(TAG, "onConsoleMessage: " + consoleMessage.messageLevel() + " " + consoleMessage.message() + ", source: " + consoleMessage.sourceId() + " (" + consoleMessage.lineNumber() + ")");
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                PLog.i(TAG, "" + message);
                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The URL is decoded first so that titles made from an encoded URL still compare
                // equal to it.
                String url = Uri.decode(view.getUrl());
                Uri uri = Uri.parse(url);
                String host;
                if (uri == null) {
                    host = "";
                } else {
                    host = uri.getHost();
                }
                // Skip titles that are just the url, the host or an image name
                if (title != null && !NullSafeOps.safeStringEquals(url, title) && (host == null || !title.contains(host))
                        && !title.contains(".png") && !title.contains("www.")) {
                    NullSafeOps.safeSetText(titleView, title);
                }
            }

            @Override
            public void onHideCustomView() {
                // Tells the engine the custom view is gone before the container is cleared, so the
                // engine can release the view it supplied.
                if (customViewCallback != null) {
                    customViewCallback.onCustomViewHidden();
                }
                customViewShowing = false;
                webView.setVisibility(View.VISIBLE);
                customViewContainer.removeAllViews();
                customViewContainer.setVisibility(View.GONE);
                // Brings back the top-bar layout that hideTopBar changed when the custom view was
                // shown, and then forces portrait.
                refreshTopBarMargin();
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

                super.onHideCustomView();
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                Uri origin = request.getOrigin();
                // Grants every resource the page asked for, but only when the requesting origin
                // passes the same check used for the entry URL.
                if (origin != null && UrlLoadVerifier.getInstance().verifyUrl(origin.toString(), "load", true)) {
                    request.grant(request.getResources());
                } else {
                    PLog.w(TAG, "deny permission request from: %s", String.valueOf(origin));
                    request.deny();
                }
            }

            @Override
            public void onShowCustomView(View view, CustomViewCallback callback) {
                // Swaps the WebView for the full-screen view and hides the top bar so the view
                // fills the screen.
                webView.setVisibility(View.GONE);
                customViewShowing = true;
                customViewContainer.setVisibility(View.VISIBLE);
                customViewContainer.addView(view);
                hideTopBar();
                // For example, a 1920x1080 video gives a ratio of 1080/1920 = 0.5625, so landscape
                // is requested; a 1080x1920 video gives 1.78 and the orientation is left
                // unchanged.
                if (videoAspectRatio > 0 && videoAspectRatio < 1) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }

                customViewCallback = callback;
                super.onShowCustomView(view, callback);
            }

            @Override
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                // Only the callback is kept; the single accept type decides what to launch, and
                // the result comes back through onActivityResult.
                uriChooserCallback = uploadMsg;
                handleAcceptType(acceptType);
            }


            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                fileChooserCallback = filePathCallback;
                String[] list = fileChooserParams.getAcceptTypes();
                for (int i = 0; i < list.length; i++) {
                    PLog.e(TAG, "接收到的类型为:" + list[i]);
                    if (NullSafeOps.safeStringEquals(list[i], "")) {
                        handleAcceptType("image/*");
                    } else {
                        handleAcceptType(list[i]);
                    }
                    break;
                }
                return true;
            }

            // Checks storage permission first and then camera permission. When a request is
            // granted the method calls itself again, so both checks run again before anything is
            // launched. When a request is denied, cancelPendingCallbacks answers the page's
            // chooser with null.
            private void handleAcceptType(String acceptType) {
                if (!PermissionUtils.hasStationPermissions(true)) {
                    PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                        @Override
                        public void onSuccessCallBack() {
                            PLog.i(TAG, "request permission success");
                            handleAcceptType(acceptType);
                        }

                        @Override
                        public void onFailedCallBack() {
                            PLog.i(TAG, "request permission fail");
                            cancelPendingCallbacks();
                        }
                    }, true, true);
                    return;
                }
                if (!PermissionUtils.hasCameraPermission()) {
                    PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                        @Override
                        public void onSuccessCallBack() {
                            PLog.i(TAG, "request permission success");
                            handleAcceptType(acceptType);
                        }

                        @Override
                        public void onFailedCallBack() {
                            PLog.i(TAG, "request permission fail");
                            cancelPendingCallbacks();
                        }
                    }, true, Manifest.permission.CAMERA);
                    return;
                }

                PLog.i(TAG, "accept : " + acceptType);
                // Types containing "image" open the photo chooser and types containing "video"
                // start camera capture with request code 17; any other type launches nothing and
                // leaves the callback pending.
                if (acceptType.contains("image")) {
                    PhotoUtils.showChooserWithSecondCallback(WebActivity.this, new ResultCallback<String>(){
                        @Override
                        public void accept(String s) {
                            handlePath(s);
                        }


                        public void handlePath(String path) {
                            File file = new File(path);
                            cameraImageUri = Uri.fromFile(file);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                cameraImageUri = StationFileProvider.getUriForFile(WebActivity.this, getPackageName() + ".pdd_station.fileProvider", file);
                            }

                        }
                    }, new ResultCallback<String>(){
                        @Override
                        public void accept(String s) {
                            handlePath(s);
                        }

                        // The second chooser callback cancels the page's pending file request
                        // instead of returning a path.
                        public void handlePath(String path) {
                            cancelPendingCallbacks();
                        }
                    }, false, true);
                } else if (acceptType.contains("video")) {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // EXTRA_DURATION_LIMIT is in seconds, so this capture is capped at 5 seconds.
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5);
                    intent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 1);
                    intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
                    intent.putExtra("camerasensortype", 2);
                    // The video-quality extra is skipped on devices matched by
                    // DeviceRomUtil.isL2s; all other extras are sent on every device.
                    if (!DeviceRomUtil.isL2s()) {
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    }
                    startActivityForResult(intent, 17);
                }
            }

        });
        if (!StartupUtils.isFirstLaunch(this)) {
            // Cookies are synced into the WebView from the session only when this is not the app's
            // first launch.
            CookieUtils.syncCookies(this, SessionState.INSTANCE);
        }


        // Exposes the bridge to page script as window.deliver; this activity is passed twice to
        // JsApiContext, in two roles.
        this.webView.addJavascriptInterface(new StationJsBridge(new JsApiContext(this, this), true), "deliver");
        if (AppInfo.debugEnabled) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // Marks the moment loading starts, for the performance data read by page script.
        performanceData.load_url_time = TimeStamp.getRealLocalTimeV2();
        Map<String, String> headerMap = new HashMap<>();

        JSONObject immersive = new JSONObject();
        try {
            // Sends the immersive state to the page as a request header, for example
            // {"immerse":"1","sh":24,"nh":44}; the status-bar height is cut to an int, so 24.7 dp
            // becomes 24.
            immersive.put("immerse", isAtBottom() ? "1" : "0");

            final float sh = WebImmersiveUtils.getStatusBarHeightDp(this);
            final int nh = (int) WebImmersiveUtils.getTopBarHeightDp(this);

            immersive.put("sh", (int) sh);
            immersive.put("nh", nh);
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }

        NullSafeOps.safeMapPut(headerMap, "p-uno-context", immersive.toString());
        // currentUrl starts as the entry URL and then follows each onPageStarted, so back handling
        // always has a URL to check.
        currentUrl = pageUrl;
        // handleIntent sets this after finishing the activity for an unverified URL, so the
        // blocked page is never requested.
        if(!loadBlocked)
        {
            webView.loadUrl(pageUrl, headerMap);
        }
        Logger.i(TAG, "performanceData:" + performanceData.toString());
        // Subscribes to the two messages that onReceive passes on to the page.
        subscribeMessages(Arrays.asList("h5_notification_event", "h5_post_notification"));
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // When the render process switch is on, the shared EmptyWebView instance is fetched.
        if (AbUtils.isRenderProcessAlive()) {
            EmptyWebView.getInstance().getWebView();
        }
    }

    public String getPageUrl()
    {
        return this.pageUrl;
    }

    public String getCurrentUrl()
    {
        return this.currentUrl;
    }

    public void setJsBackBlocked(boolean isBlocked)
    {
        jsBackBlocked = isBlocked;
    }

    public void setPrinterCallback(ResultCallback<JsApiReponse> callback)
    {
        printerCallback = callback;
    }

    /**
     * Keeps the callback for request code 20001, which onActivityResult answers with a JSON path
     * on success or cancel=1 when cancelled; params are not read here.
     */
    public void selectVideoFromGallery(JsBridgeGallerySelectModule.Params params, ResultCallback<String> callback) {
        videoSelectCallback = callback;
        PhotoUtils.openVideoPicker(this);
    }

    /**
     * Records to a fixed cache file, and onActivityResult reports that file's path. Any exception
     * while building or starting the intent answers the callback with null at once.
     */
    public void startVideoCapture(JsBridgeVideoCaptureModule.Params params, ResultCallback<String> callback) {
        videoCaptureCallback = callback;
        try {
            final Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            File cacheFile = createVideoCacheFile();
            videoCapturePath = cacheFile != null ? cacheFile.getAbsolutePath() : "";
            videoCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, StationFileProvider.getUriForFile(this,  getPackageName() + ".pdd_station.fileProvider", cacheFile));
            // "front" in params.camera selects 1 for this extra; any other value, including null,
            // gives 0.
            videoCaptureIntent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", "front".equals(params.camera) ? 1 : 0);
            videoCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            // params.max_duration is passed through as the camera's duration limit, in seconds.
            videoCaptureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, params.max_duration);

            startActivityForResult(videoCaptureIntent, 20002);
        } catch (Exception e) {
            videoCaptureCallback.accept(null);
            Logger.e(TAG, "startRecord", e);
        }
    }

    private static String getImmersiveStatusFlag(WebPageSettingInfo settingInfo) {
        return settingInfo.immersiveStatus;
    }

    private static String getHideBarFlag(WebPageSettingInfo settingInfo) {
        return settingInfo.hideBar;
    }

    /**
     * Returns true only when the "is_hide_bar" query parameter is exactly "true"; a missing
     * parameter or missing settings gives false. refreshTopBarMargin uses this result to hide the
     * top bar.
     */
    public boolean dispatchAppForeground() {
        return TextUtils.equals("true", ConsumerUtil.CollectionOptional.ofNullable(pageSettingInfo)
                .map(WebActivity::getHideBarFlag).orElse("false"));
    }

    /**
     * Acts only in immersive mode (_pdd_fs=1). For example _pdd_sbs=1 calls
     * setScrollEnabled(false), which clears the light status bar flag; _pdd_sbs=3, empty or absent
     * calls setScrollEnabled(true), which sets it. Any other value changes nothing.
     */
    public void applyStatusBarStyle() {
        if (!isAtBottom()) {
            return;
        }

        String statusFlag = pageSettingInfo != null ? pageSettingInfo.statusColor : TRANSPARENT_STATUS_BAR;
        statusFlag = TextUtils.isEmpty(statusFlag) ? TRANSPARENT_STATUS_BAR : statusFlag;


        if (NullSafeOps.safeStringEquals(LIGHT_STATUS_BAR, statusFlag)) {
            setScrollEnabled(false);
        } else if (NullSafeOps.safeStringEquals(TRANSPARENT_STATUS_BAR, statusFlag)) {
            setScrollEnabled(true);
        }
    }

    private static String getHideBackButtonFlag(WebPageSettingInfo settingInfo) {
        return settingInfo.hideBackButton;
    }

    /**
     * True only when "is_hide_back_btn" is exactly "true"; initViews then hides the exit button.
     */
    public boolean isHideBackButtonEnabled() {
        return TextUtils.equals("true", ConsumerUtil.CollectionOptional.ofNullable(pageSettingInfo)
                .map(WebActivity::getHideBackButtonFlag).orElse("false"));
    }

    private static String getPageTitle(WebPageSettingInfo settingInfo) {
        return settingInfo.title;
    }

    /**
     * Returns the "title" query parameter, or "" when it or the settings are missing; initViews
     * shows it as the first title.
     */
    public String dispatchAppBackground() {
        return ConsumerUtil.CollectionOptional.ofNullable(pageSettingInfo)
                .map(WebActivity::getPageTitle).orElse("");
    }

    /**
     * Switches the requested orientation: from portrait to landscape, otherwise to portrait.
     */
    public void hideFloatingWindow() {
        if (getResources().getConfiguration().orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * With the bar hidden by the page's flag, only the top bar is hidden. Otherwise the player
     * container's top margin is reset to 0; a null layout-params object is passed back unchanged.
     */
    private void refreshTopBarMargin() {
        if (dispatchAppForeground()) {
            topBar.setVisibility(View.GONE);
        } else {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) customViewContainer.getLayoutParams();
            if (layoutParams != null) {
                layoutParams.topMargin = 0;
            }
            customViewContainer.setLayoutParams(layoutParams);
        }
    }

    /**
     * Used while a custom view is showing; unlike refreshTopBarMargin it hides the top bar
     * whatever the page flags say.
     */
    private void hideTopBar() {
        topBar.setVisibility(View.GONE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) customViewContainer.getLayoutParams();
        if (layoutParams != null) {
            layoutParams.topMargin = 0;
        }
        customViewContainer.setLayoutParams(layoutParams);
    }

    @Override
    public void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        // The result is set to RESULT_OK before any check, so even an early finish returns OK to
        // the caller.
        this.setResult(RESULT_OK, new Intent());
        // Without a "url" extra the earlier pageUrl is kept, so a second intent with no URL
        // reloads nothing new.
        if (intent.hasExtra("url")) {
            pageUrl = intent.getStringExtra("url");
        }
        if (TextUtils.isEmpty(pageUrl)) {
            this.finish();
            return;
        }

        // Upgrades plain http entry URLs only when the AB switch is on, but reports every http
        // entry URL either way, with the original URL and whether it was upgraded.
        if (UrlLoadVerifier.getInstance().isHttpUrl(pageUrl) && pageUrl.toLowerCase(Locale.US).startsWith("http://")) {
            String origin = pageUrl;
            boolean tryReplace = AbTest.isTrue("ab_http_to_https_load_53101", false);
            if (tryReplace) {
                pageUrl = UrlLoadVerifier.getInstance().toHttpsUrl(pageUrl);
                PLog.i(TAG, "upgrade entry http url to https: %s -> %s", origin, pageUrl);
            }

            UrlLoadVerifier.reportWebHttp(origin, "load", tryReplace);
        }

        // Verification runs after any upgrade, so it checks the URL that will actually be loaded.
        if (!UrlLoadVerifier.getInstance().verifyUrl(pageUrl, "load", true)) {
            loadBlocked = true;
            PLog.w(TAG, "verify entry url illegal, finish: %s", pageUrl);
            finish();
            ToastUtil.showToast(getString(R.string.station_web_page_open_failed));
            return;
        }

        // Each setting is read from the verified entry URL's query string; a missing parameter
        // leaves the field null, which the flag readers treat as off.
        Uri uri = Uri.parse(pageUrl);
        pageSettingInfo = new WebPageSettingInfo();
        pageSettingInfo.hideBackButton = UriParamGuard.getQueryParameterSafe(uri, "is_hide_back_btn");
        pageSettingInfo.hideBar = UriParamGuard.getQueryParameterSafe(uri, "is_hide_bar");
        pageSettingInfo.title = UriParamGuard.getQueryParameterSafe(uri, "title");
        pageSettingInfo.transparent = UriParamGuard.getQueryParameterSafe(uri, "is_bg_transparent");
        pageSettingInfo.forbidHtmlTitle = UriParamGuard.getQueryParameterSafe(uri, "forbidWebViewTitle");


        pageSettingInfo.immersiveStatus = UriParamGuard.getQueryParameterSafe(uri, "_pdd_fs");
        pageSettingInfo.statusColor = UriParamGuard.getQueryParameterSafe(uri, "_pdd_sbs");
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public boolean isAtBottom() {
        // Immersive mode is on only when _pdd_fs is exactly "1"; null settings give null and
        // therefore false.
        return NullSafeOps.safeStringEquals("1", ConsumerUtil.CollectionOptional.ofNullable(pageSettingInfo)
                .map(WebActivity::getImmersiveStatusFlag).orElse(null));
    }

    @Override
    public int getLayoutId() {
        return R.layout.station_activity_web;
    }

    @Override
    public void setScrollListener(View.OnScrollChangeListener listener) {
        scrollChangeListener = listener;
    }

    @Override
    public int getScrollOffset() {
        return scrollY;
    }

    @Override
    public void setScrollEnabled(boolean isEnable) {
        // Below API 23 the light status bar flag does not exist, so nothing changes there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View v = getWindow().getDecorView();
            int vis = v.getSystemUiVisibility();
            if (isEnable) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            v.setSystemUiVisibility(vis);
        }
    }

    /**
     * Answers any waiting chooser with null, which the page treats as no file chosen, and clears
     * both callbacks so no stale callback is answered twice.
     */
    private void cancelPendingCallbacks() {
        if (uriChooserCallback != null) {
            uriChooserCallback.onReceiveValue(null);
            uriChooserCallback = null;
        }
        if (fileChooserCallback != null) {
            fileChooserCallback.onReceiveValue(null);
            fileChooserCallback = null;
        }
    }

    private void handlePhotoResult(int requestCode, int resultCode, Intent intent) {
        Logger.i(TAG, "PHOTO_REQUEST");
        Uri result;
        // When both chooser callbacks are set the multi-URI one takes precedence; the single-URI
        // one then keeps waiting.
        if (uriChooserCallback != null || fileChooserCallback != null) {
            if (intent == null || resultCode != RESULT_OK) {
                result = null;
            } else {
                result = intent.getData();
            }

            if (fileChooserCallback != null) {
                handleMultiPhotoResult(requestCode, resultCode, intent);
            } else if (uriChooserCallback != null) {
                uriChooserCallback.onReceiveValue(result);
                uriChooserCallback = null;
            }

        }
    }

    private void handleMultiPhotoResult(int requestCode, int resultCode, Intent intent) {
        // Acts only for request codes 10002 and 10003, so a result for code 34 leaves
        // fileChooserCallback waiting.
        if ((requestCode == 10003 ||
                requestCode == 10002) && fileChooserCallback != null) {
            Uri[] result = null;
            if (resultCode == RESULT_OK) {
                // A null intent with RESULT_OK means the photo was taken to the path the chooser
                // reported, so that stored URI is returned.
                if (intent == null) {
                    result = new Uri[1];
                    result[0] = cameraImageUri;
                } else {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        result = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            Uri uri = item.getUri();
                            result[i] = uri;
                        }
                    }
                    // When the intent has both clip data and a data string, the single data URI
                    // replaces the clip-data array.
                    if (dataString != null) {
                        result = new Uri[1];
                        result[0] = Uri.parse(dataString);
                    }
                }
            }
            fileChooserCallback.onReceiveValue(result);
            fileChooserCallback = null;

        }
    }

    /**
     * Reads the "multi_img" string array; a null intent or a missing extra gives null.
     */
    private String[] getMultiImagePaths(Intent data) {
        if (data == null) {
            return null;
        }
        return data.getStringArrayExtra("multi_img");
    }

    /**
     * Always returns the same path, filesDir/photos/shop_chat_video.mp4, after deleting any old
     * file there, so each capture replaces the last one. It returns null only when the folder is
     * missing and cannot be created.
     */
    private File createVideoCacheFile() {
        String path = getFilesDir() + File.separator + "photos";
        File outputImage = new File(path);
        if (!NullSafeOps.safeFileExists(outputImage) && !outputImage.mkdirs()) {
            PLog.e("TAG", "文件夹创建失败");
            return null;
        }
        outputImage = new File(outputImage + File.separator + "shop_chat_video.mp4");
        SensitiveApiGuard.deleteFile(outputImage);
        PLog.i(TAG, "" + NullSafeOps.safeGetFilePath(outputImage));
        return outputImage;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        Logger.i(TAG, "onActivityResult");
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves every
        // pending callback waiting.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 10002:
                    // Code 10002 reports success to PhotoUtils without a path, while 10003 also
                    // passes the file path resolved from the result URI.
                    PhotoUtils.notifyResult(true, null);
                    handlePhotoResult(requestCode, resultCode, intent);
                    break;
                case 10003:
                    PhotoUtils.notifyResult(true, getIntentFilePath(intent));
                    handlePhotoResult(requestCode, resultCode, intent);
                    break;
                case 34:
                    handlePhotoResult(requestCode, resultCode, intent);
                    break;
                case 2:
                    // Builds a one-item printer list from the returned extras and wraps it in a
                    // success response with message "success".
                    ArrayList<JsBridgegetConnectedPrintersModule.JsPrinter> printers = new ArrayList<>();
                    JsBridgegetConnectedPrintersModule.JsPrinter printer = new JsBridgegetConnectedPrintersModule.JsPrinter();
                    printer.uuid = intent.getStringExtra("uuid");
                    printer.name = intent.getStringExtra("name");
                    printer.isDefault = intent.getBooleanExtra("isDefault", false);
                    printers.add(printer);
                    JsBridgegetConnectedPrintersModule.PrintersData data = new JsBridgegetConnectedPrintersModule.PrintersData();
                    data.list = printers;
                    JsApiReponse response = new JsApiReponse<>(true, 0, "success", data);
                    if (printerCallback != null) {
                        printerCallback.accept(response);
                    }
                    break;
                case 17:
                    Logger.i(TAG, "VIDEO_REQUEST");
                    Uri result;
                    // Answers the video file chooser from request code 17. The single-URI callback
                    // gets the URI, and the multi-URI callback gets it inside a one-item array.
                    if (uriChooserCallback != null) {
                        if (intent == null || resultCode != RESULT_OK) {
                            result = null;
                        } else {
                            result = intent.getData();
                        }
                        uriChooserCallback.onReceiveValue(result);
                        uriChooserCallback = null;
                    }
                    if (fileChooserCallback != null) {
                        if (intent == null || resultCode != RESULT_OK) {
                            result = null;
                        } else {
                            result = intent.getData();
                        }
                        fileChooserCallback.onReceiveValue(new Uri[]{result});
                        fileChooserCallback = null;
                    }
                    break;
                case 10004:

                    PhotoUtils.notifyResults(true, getMultiImagePaths(intent));
                    break;
                case 20001:
                    // Requires a non-null intent; the path is resolved from the picked content
                    // URI, and cancel is 0.
                    if (videoSelectCallback != null && intent != null) {
                        JSONObject videoResult = new JSONObject();
                        try {
                            videoResult.put("path", UriUtil.getPathFromUri(this, intent.getData()));
                            videoResult.put("cancel", 0);
                        } catch (JSONException e) {
                            Logger.i(TAG, "video select", e);
                        }
                        videoSelectCallback.accept(videoResult.toString());
                    }
                    break;
                case 20002:
                    // Reports the path set in startVideoCapture, not the intent data, because the
                    // camera wrote to that file. Without a result intent no callback is made, and
                    // the path is still cleared.
                    if (videoCaptureCallback != null && intent != null) {
                        JSONObject videoResult = new JSONObject();
                        try {
                            videoResult.put("path", videoCapturePath);
                            videoResult.put("cancel", 0);
                        } catch (JSONException e) {
                            Logger.i(TAG, "video capture", e);
                        }
                        videoCaptureCallback.accept(videoResult.toString());
                    }
                    videoCapturePath = null;
                    break;
                default:
                    break;
            }
        } else if (resultCode == RESULT_CANCELED) {
            // Pending chooser callbacks are answered with null first, whatever the request code,
            // and then the code-specific cancel is reported.
            cancelPendingCallbacks();

            switch (requestCode) {
                case 10002:
                case 10003:
                    PhotoUtils.notifyResult(false, "");
                    break;
                case 10004:
                    PhotoUtils.notifyResults(false, null);
                    break;
                case 20001:
                    if (videoSelectCallback != null) {
                        JSONObject videoResult = new JSONObject();
                        try {
                            // Putting a null value removes the key from a JSONObject, so the
                            // cancelled result holds only "cancel":1.
                            videoResult.put("path", null);
                            videoResult.put("cancel", 1);
                        } catch (JSONException e) {
                            Logger.i(TAG, "video select cancel", e);
                        }
                        videoSelectCallback.accept(videoResult.toString());
                    }
                    break;
                case 20002:
                    if(videoCaptureCallback != null) {
                        JSONObject videoResult = new JSONObject();
                        try {
                            videoResult.put("path", null);
                            videoResult.put("cancel", 1);
                        } catch (JSONException e) {
                            Logger.i(TAG, "video capture cancel", e);
                        }
                        videoCaptureCallback.accept(videoResult.toString());
                    }
                    videoCapturePath = null;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Recorded before any setup so the cost report covers the whole of onCreate.
        NullSafeOps.safeMapPut(timeRecords, "oncreate_start", SystemClock.elapsedRealtime());

        Application context = PddActivityThread.getApplication();
        // The web engine is set up with the application context before super.onCreate runs.
        MecoInitializer.ensureInit(context);

        // WebSwitch.enabled is static and is cleared here, so only the first instance created
        // while it is set is marked as a first load.
        if(WebSwitch.enabled)
        {
            performanceData.is_first_load = true;
            WebSwitch.enabled = false;
        }

        performanceData.page_start_time = TimeStamp.getRealLocalTimeV2();
        performanceData.is_pda = AppInfo.isPda();
        super.onCreate(savedInstanceState);
        MecoInitializer.refreshNovaAdapter();

        NullSafeOps.safeMapPut(timeRecords, "oncreate_end", SystemClock.elapsedRealtime());
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed here only when the AB switch is on.
        if(AbTest.isTrue("ab_fix_webview_destroy_5181", false) && webView != null)
        {
            PLog.i(TAG,"webview destroy, url : " + pageUrl);
            webView.destroy();
        }

        super.onDestroy();

        // shouldReportError also increments the counter here, so the high-frequency report is sent
        // only when total error calls plus this one exceed the limit.
        if (AbUtils.isWebErrorReport() && shouldReportError()) {
            WebErrorTrack.reportHighFrequency(errorTrackCount);
        }
        if (WebTrackUtil.isCostReportEnabled()) {
            // Sends the recorded lifecycle timestamps together with the route start time taken
            // from ApmPageUtils.
            long startRoute = ApmPageUtils.getStartRoute(this);
            WebTrackUtil.reportCostAsync(pageUrl, timeRecords, startRoute);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed, so the base class never sees it; either the page is
        // told or handleBackPress decides.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(jsBackBlocked && AbTest.isTrue("ab_pro_web_back_31500", true))
            {
                PLog.w(TAG, "warning back press blocked by js api");
                // Tells the page that back was pressed and leaves navigation to it.
                sendJsEvent("onBackPress", JsonUtil.toJson(wrapJsResponse(null)));
                return true;
            }
            handleBackPress();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Goes back in history only when there is a previous entry and the current URL is not on a
     * cashier host. With the AB switch off it also closes instead of going back to the entry URL.
     * If history cannot go back, an open custom view is closed above API 26, otherwise the
     * activity finishes.
     */
    private void handleBackPress() {
        if (webView != null) {
            if (webView.canGoBack() && !isWhiteListed(currentUrl)) {

                WebBackForwardList backForwardList = webView.copyBackForwardList();
                // canGoBack alone does not ensure a previous entry exists in the copied list, so
                // the index is checked before reading it.
                if (backForwardList.getCurrentIndex() > 0) {
                    if (AbTest.isTrue("app_netbar_web_press_back_intercept_2220", true)) {
                        webView.goBack();
                    } else {
                        String backUrl = backForwardList.getItemAtIndex(backForwardList.getCurrentIndex() - 1).getUrl();
                        // For example, with history [pageUrl, detail] and the switch off, going
                        // back would land on pageUrl again, so the activity finishes instead.
                        if (!NullSafeOps.safeStringEquals(backUrl, pageUrl)) {
                            webView.goBack();
                        } else {
                            finish();
                        }
                    }
                } else {
                    finish();
                }
            } else if (customViewShowing && Build.VERSION.SDK_INT > Build.VERSION_CODES.O) {
                webView.getWebChromeClient().onHideCustomView();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onReceive(JsonMessage msg) {
        // Passes the two subscribed messages to the page with their "data" field wrapped in a
        // success response; other message names reach only the base class.
        super.onReceive(msg);
        if (NullSafeOps.safeStringEquals(msg.name, "h5_notification_event")) {
            sendJsEvent("onEventPosted", JsonUtil.toJson(wrapJsResponse(msg.data.opt("data"))));
        } else if (NullSafeOps.safeStringEquals(msg.name, "h5_post_notification")) {
            sendJsEvent("onPostNotification", JsonUtil.toJson(wrapJsResponse(msg.data.opt("data"))));
        }
    }

    /**
     * Returns "" for a null intent or data URI, otherwise the file path resolved from the result
     * URI.
     */
    private String getIntentFilePath(Intent intent)
    {
        if(intent == null)
        {
            return "";
        }

        String imagePath = "";
        Uri uri = intent.getData();
        imagePath = resolveUriPath(uri);

        return imagePath;
    }

    /**
     * Media documents are looked up by their numeric id in MediaStore images; download documents
     * are looked up by a long id under the public downloads URI; other content URIs are queried
     * directly; file URIs give their path. Any other URI gives "".
     */
    private String resolveUriPath(Uri uri)
    {
        if (uri == null) {
            return "";
        }

        String imagePath = "";
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if (NullSafeOps.safeStringEquals("com.android.providers.media.documents", uri.getAuthority())) {
                // Document ids have the form "type:id", so for example "image:42" gives id "42"
                // and the selection "_id=42".
                String id = NullSafeOps.safeStringSplit(docId, ":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if (NullSafeOps.safeStringEquals("com.android.providers.downloads.documents", uri.getAuthority())) {
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), SafeCalls.parseLongSafely(docId));
                imagePath = queryDataColumn(contentUri, null);
            }
        } else if (NullSafeOps.safeStringEqualsIgnoreCase("content", uri.getScheme())) {
            imagePath = queryDataColumn(uri, null);
        } else if (NullSafeOps.safeStringEqualsIgnoreCase("file", uri.getScheme())) {
            imagePath = uri.getPath();
        }

        Logger.i(TAG, imagePath);

        return imagePath;
    }

    /**
     * Returns the DATA column of the first row. No row, a null cursor or any exception gives null,
     * so callers may receive null as well as "".
     */
    private String queryDataColumn(Uri uri, String selection)
    {
        String path = null;

        try {
            Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int data_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                        path = cursor.getString(data_index);
                    }
                } finally {
                    // The cursor is closed in finally so it is released even when reading the
                    // column throws.
                    cursor.close();
                }
            }

        } catch (Exception e) {
        }
        return path;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first one, so the page is told each time it becomes
        // visible again.
        sendJsEvent("onPageShow", JsonUtil.toJson(wrapJsResponse(null)));

        NullSafeOps.safeMapPut(timeRecords, "onresume_end", SystemClock.elapsedRealtime());
    }

    // Pages on these hosts close on back instead of navigating back
    private boolean isWhiteListed(String url) {
        // The host list is chosen by service environment, and the host is compared exactly, so
        // subdomains do not match.
        Uri uri = Uri.parse(url);
        if (uri == null) {
            return true;
        }
        boolean result;

        if (ServiceEnv.getEnv() < 2) {
            result = primaryCashierHosts.contains(uri.getHost());
        } else {
            result = secondaryCashierHosts.contains(uri.getHost());
        }

        return result;
    }

    /**
     * Handles navigation, error reporting and page lifecycle for the WebView. It keeps only its
     * own flag for the debug script; everything else goes through the activity's fields.
     */
    private class PageLoadClient extends WebViewClient {
        /**
         * Makes the debug console script load at most once for this client, even though
         * onPageFinished runs for every page.
         */
        private boolean erudaInjected;
        @Override
        public void onLoadResource(WebView view, String url) {
            // Only http(s) resources with a configured video suffix are probed; the probe runs on
            // an IO thread so decoding a frame does not block the WebView.
            if (url != null && url.startsWith("http")) {
                if (isVideoUrl(url)) {
                    ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "WebActivity#onLoadResource", new Runnable() {
                        @Override
                        public void run() {
                            if (!ActivityUtil.isContextValid(WebActivity.this)) {
                                Logger.i(TAG, "onLoadResource context not valid");
                                return;
                            }

                            try {
                                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                try {
                                    retriever.setDataSource(url, new HashMap<String, String>());
                                    // Reads the frame at time 0 only to measure it; the bitmap is
                                    // recycled at once and only its height/width ratio is kept for
                                    // onShowCustomView.
                                    Bitmap bmp = retriever.getFrameAtTime(0, MediaMetadataRetriever.OPTION_CLOSEST);
                                    if (bmp != null) {
                                        videoAspectRatio = (float) bmp.getHeight() / bmp.getWidth();
                                        Logger.i(TAG, "videoRatio: " + videoAspectRatio + ", bmp:" + bmp);
                                        if (!bmp.isRecycled()) {
                                            bmp.recycle();
                                        }
                                    }
                                } finally {
                                    // The retriever is released in finally, even when setting the
                                    // source or decoding fails.
                                    retriever.release();
                                }

                            } catch (Throwable e) {
                                // Any failure, including errors other than exceptions, is reported
                                // as handled and leaves videoAspectRatio unchanged.
                                CrashPlugin.getInstance().reportHandled(e);
                            }
                        }
                    });
                }
            }

            super.onLoadResource(view, url);
        }

        private void injectErudaScript() {
            // The debug console is injected only in silent or debug builds; it loads a remote
            // script into the page body and starts it once loaded.
            final boolean silentMode = AppInfo.isSilent();
            final boolean debugEnabled = AppInfo.isDebugEnabled();
            if ((silentMode || debugEnabled) && !erudaInjected) {
                final String js = "javascript:(" +
                        "function () { " +
                        "var script = document.createElement('script'); " +
                        "script.src=\"https://cdn.static-assets.example/cos_h5/js/vendor/eruda.js\"; " +
                        "document.body.appendChild(script); " +
                        "script.onload = function () { eruda.init() } " +
                        "})();";

                if (webView != null) {
                    // erudaInjected is set only when a WebView is present, so a null WebView lets
                    // a later page finish try again.
                    webView.evaluateJavascript(js, null);
                    Logger.i(TAG, "onReceivedTitle: inject Eruda success!");
                    erudaInjected = true;
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            PLog.i(TAG, "onPageFinished:" + url);
            NullSafeOps.safeMapPut(timeRecords, "onpagefinish", SystemClock.elapsedRealtime());
            injectErudaScript();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Keeps the URL of the navigation in progress for handleBackPress and getCurrentUrl.
            currentUrl = url;
            PLog.i(TAG, "onPageStarted:" + url);
            if (AbTest.isTrue("app_netbar_web_check_login_2220", true)) {
                Uri uri = Uri.parse(url);
                if (uri != null && !TextUtils.isEmpty(uri.getEncodedPath()) && !TextUtils.isEmpty(uri.getHost())) {
                    String host = uri.getHost();
                    String path = uri.getEncodedPath();
                    // When the AB switch is on and navigation reaches /login.html on one of the
                    // two login hosts, the activity closes instead of showing the login page.
                    if (host.contains("m.login-alpha.example") || host.contains("m.login-beta.example")) {
                        if (TextUtils.equals(path, "/login.html")) {
                            finish();
                        }
                    }
                }
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            PLog.i(TAG, "onReceivedError, errorTrackCnt: " + errorTrackCount);
            // The negated check reports errors only while the count is still within the limit.
            // With the default limit of 20, errors 1 to 20 are reported and from the 21st on they
            // are only logged, though each call still raises the count.
            if (AbUtils.isWebErrorReport() && !shouldReportError()) {
                WebErrorTrack.reportResourceError(WebActivity.this.getPageUrl(), view, request, error);
            }
        }

        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
            super.onReceivedHttpError(view, request, errorResponse);
            PLog.i(TAG, "onReceivedHttpError, errorTrackCnt: " + errorTrackCount);
            if (AbUtils.isWebErrorReport() && !shouldReportError()) {
                WebErrorTrack.reportHttpError(WebActivity.this.getPageUrl(), view, request, errorResponse);
            }
        }
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // The SSL error goes first to the default handling in the superclass; here it is only
            // logged and reported.
            super.onReceivedSslError(view, handler, error);
            PLog.i(TAG, "onReceivedSslError, errorTrackCnt: " + errorTrackCount);
            if (AbUtils.isWebErrorReport() && !shouldReportError()) {
                WebErrorTrack.reportSslError(error, "", "web_ssl_error");
            }
        }

        @Override
        public void onReceivedSslErrorMeco(WebView view, SslErrorHandler handler, SslError error, String s) {
            // The engine-specific SSL callback also gets the extra string s, which is passed into
            // the report.
            super.onReceivedSslErrorMeco(view, handler, error, s);
            PLog.i(TAG, "onReceivedSslErrorMeco, errorTrackCnt: " + errorTrackCount);
            if (AbUtils.isWebErrorReport() && !shouldReportError()) {
                WebErrorTrack.reportSslError(error, s, "web_ssl_error_meco");
            }
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // didCrash exists only from API 26, so on older devices, or without details, null is
            // logged.
            PLog.i(TAG, "onRenderProcessGone, " + String.valueOf(detail != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? detail.didCrash() : null));
            // The dead view is removed from its parent and destroyed, and the field is cleared, so
            // later calls such as sendJsEvent and handleJsCall skip it; the activity then finishes
            // and returns true.
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
            if (view == webView) {
                webView = null;
            }
            finish();
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView webView, String url) {
            PLog.i(TAG, "shouldOverrideUrlLoading:" + url);
            // When the AB switch is on, every navigation is reported, whether it is then loaded,
            // upgraded or blocked.
            if (AbTest.isTrue("ab_web_url_reload_report_53000", true)) {
                WebTrackUtil.reportPageReload(url, "reload");
            }

            // Same http-to-https upgrade as handleIntent, with its own AB switch and a "reload"
            // tag in the report.
            if (UrlLoadVerifier.getInstance().isHttpUrl(url) && url.toLowerCase(Locale.US).startsWith("http://")) {
                String origin = url;
                boolean tryReplace = AbTest.isTrue("ab_http_to_https_reload_53101", false);
                if (tryReplace) {
                    url = UrlLoadVerifier.getInstance().toHttpsUrl(url);
                    PLog.i(TAG, "upgrade redirect http url to https: %s -> %s", origin, url);
                }
                UrlLoadVerifier.reportWebHttp(origin, "reload", tryReplace);
            }

            boolean interceptReload = AbTest.isTrue("ab_web_reload_verify_polish_53000", false);
            // Unverified URLs are blocked only when this AB switch is on; otherwise every URL is
            // loaded.
            if (interceptReload && UrlLoadVerifier.getInstance().isUnverifiedUrl(url, "reload")) {
                PLog.w(TAG, "verify redirect url illegal, block: %s", url);
                return true;
            }

            // The URL is loaded into this same WebView and true is returned, so navigation never
            // leaves the activity.
            webView.loadUrl(url);
            return true;
        }

    }

    @Override
    public void handleJsCall(JSONObject jsonObject) {
        // Calls that arrive after the activity starts finishing, or after the WebView is gone, are
        // dropped.
        if (isFinishing() || webView == null) {
            return;
        }

        // The bridge may call in from a background thread, so the response is sent to the page on
        // the UI thread.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "WebActivity#invoke", () -> invokeJsApiResponse(jsonObject));
    }

    private static void ignoreEvalResult(Object value) {
    }

    private void invokeJsApiResponse(JSONObject jsonObject) {
        // Formats the response as the argument of the page's onXJsApiResponse; webView is checked
        // again because it may be cleared before the posted task runs.
        String statement = SafeCalls.formatSafely("onXJsApiResponse(%s)", jsonObject);
        PLog.i(TAG, "invoke:" + statement);
        if (webView != null) {
            webView.evaluateJavascript(statement, WebActivity::ignoreEvalResult);
        }
    }

    @Override
    public JSBridgeGetContainerPerformance.PerformanceData getPerformanceData() {
        return performanceData;
    }

    // Counts an error report; returns true once the configured report limit is exceeded
    private boolean shouldReportError() {
        // The increment stops at Integer.MAX_VALUE, so the count never wraps to a negative number.
        if (errorTrackCount < Integer.MAX_VALUE) {
            errorTrackCount += 1;
        }

        if (errorTrackCount > maxErrorReportCount) {
            return true;
        } else if (errorTrackCount == maxErrorReportCount) {
            PLog.i(TAG, "fatal exception, web track may report high frequency, oversize: " + maxErrorReportCount);
        }

        return false;
    }

    private boolean isVideoUrl(String url)
    {
        if(url == null)
        {
            return false;
        }

        if(videoTypeSuffixes == null)
        {
            // The configured list is split on commas, so for example ".mp4,.m3u8" gives two
            // suffixes; the check compares the end of the whole URL.
            String configValue = Configuration.getInstance().getConfiguration("station_web.video_type_list", ".mp4");
            videoTypeSuffixes = configValue != null ? NullSafeOps.safeStringSplit(configValue, ",") : new String[]{".mp4"};
        }

        for(String suffix : videoTypeSuffixes)
        {
            if(url.endsWith(suffix))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Passes each download URL to an external viewer activity instead of downloading it inside the
     * WebView.
     */
    private class DownloadStartListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {
                PLog.i(TAG, "on download start: " + url);


                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);

                ActivityInfo activityInfo = intent.resolveActivityInfo(getPackageManager(), intent.getFlags());
                // The view intent is launched only when the resolved activity is exported;
                // otherwise nothing is launched and the download is dropped.
                if (activityInfo != null && activityInfo.exported) {
                    IntentSender.startActivitySafe(WebActivity.this, intent);
                } else {
                    PLog.i(TAG, "No activity found to handle");
                }

            } catch (final Exception e) {
                PLog.e(TAG, e);
            }
        }
    }
}
