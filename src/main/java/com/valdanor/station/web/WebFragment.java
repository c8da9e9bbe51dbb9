/*
 * A fragment that hosts one WebView page. The page address and its query options are read from the
 * fragment arguments in onCreate. createContentView then configures the WebView, wires the chrome
 * and navigation clients, and loads the address with a context header. Native code talks to page
 * script in two ways: evaluateJavascript calls to onXNativeEvent for page events and bus messages,
 * and to onXJsApiResponse for bridge replies. Page file-chooser requests are turned into camera or
 * video-capture intents. Their results come back through onActivityResult, which answers the
 * stored WebView callback once and then clears it.
 */
package com.valdanor.station.web;

import android.Manifest;
import android.app.PddActivityThread;
import android.content.ClipData;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.DownloadListener;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.melvetor.android.common.useragent.UserAgentHelper;
import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UriParamGuard;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.base.fragment.PDDStationFragment;
import com.valdanor.station.biztools.interfaces.ScrollableView;
import com.valdanor.station.biztools.image.StationFileProvider;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.functional.JsonUtil;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.util.DeviceRomUtil;
import com.valdanor.station.util.StartupUtils;
import com.valdanor.station.util.storage.ExternalStorage;
import com.valdanor.station.util.storage.ImageSource;
import com.valdanor.station.web.init.MecoInitializer;
import com.valdanor.station.web.module.JSBridgeGetContainerPerformance;
import com.valdanor.station.web.module.JsApiReponse;
import com.valdanor.station.web.module.JsBridgegetConnectedPrintersModule;
import com.valdanor.station.web.report.WebTrackUtil;
import com.valdanor.station.web.utils.CameraLauncher;
import com.valdanor.station.web.utils.CookieUtils;
import com.valdanor.station.web.utils.UrlLoadVerifier;
import com.valdanor.station.web.utils.WebImmersiveUtils;
import com.valdanor.station.web.utils.WebSwitch;
import com.valdanor.toast.ToastUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import garnolix.webkit.JsResult;
import garnolix.webkit.WebChromeClient;
import garnolix.webkit.WebSettings;
import garnolix.webkit.WebView;
import garnolix.webkit.WebViewClient;
import garnolix.webkit.extension.OnScrollChangeListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the WebBridgeHost handed to the "deliver" bridge, so bridge replies come back through
 * handleJsCall and sendJsEvent. As a ScrollableView it also reports the page scroll offset and
 * drives status-bar styling.
 */
public class WebFragment extends PDDStationFragment implements ScrollableView, WebBridgeHost {
    private static final String TAG = "WebFragment";
    private static final String KEY_URL = "url";
    /**
     * Bus message names registered in createContentView; onReceive forwards them to the page as
     * onEventPosted and onPostNotification.
     */
    private static final String H5_NOTIFICATION_EVENT = "h5_notification_event";
    private static final String H5_POST_NOTIFICATION = "h5_post_notification";

    // 请求码
    private static final int VIDEO_REQUEST = 17;
    /**
     * Request codes used by the file-chooser flow: PHOTO_REQUEST for the camera launch and
     * VIDEO_REQUEST for video capture. onActivityResult uses them to decide which stored callback
     * to answer.
     */
    private static final int PHOTO_REQUEST = 34;
    /**
     * Results for these three codes are not returned to the page. They are forwarded to PhotoUtils
     * as a success flag plus a path or paths.
     */
    private static final int REQUEST_IMAGE_CAPTURE = 10002;
    private static final int REQUEST_IMAGE_GET = 10003;
    private static final int REQUEST_IMAGE_GETS = 10004;

    /**
     * Set to null once the render process is gone, so every later null check skips script calls on
     * the destroyed view.
     */
    private WebView webView;
    private String url;
    /**
     * Comes from the "isHideBackBtn" argument; it is only read when the arguments also contain the
     * url key.
     */
    private boolean hideBackButtonFlag;
    private View toolbarView; // 标题栏
    private TextView titleView;
    private View backButton;

    private View.OnScrollChangeListener scrollListener;
    private int scrollY;
    /**
     * Volatile, so reads from other threads see the address last written by createContentView or
     * onPageStarted.
     */
    private volatile String currentUrl;          // 当前页面URL

    /**
     * Target of the camera shot. onActivityResult falls back to it when the camera returns no
     * intent data.
     */
    private Uri cameraImageUri;           // 拍照用Uri
    /**
     * Only one of these two is normally pending. Each is invoked at most once and then nulled; a
     * WebView file callback left unanswered blocks later chooser requests.
     */
    private ValueCallback<Uri> fileUriCallback;  // 上传图片回调
    private ValueCallback<Uri[]> filePathCallback;// 上传图片回调

    /**
     * Stays null when no url argument is given; each getter then falls back to defaults such as
     * "false", "0", "3" or an empty title.
     */
    private WebPageSettingInfo pageSettingInfo;

    /**
     * Timing and flags are filled in across onCreate and createContentView and exposed through
     * getPerformanceData.
     */
    private JSBridgeGetContainerPerformance.PerformanceData performanceData = new JSBridgeGetContainerPerformance.PerformanceData();

    /**
     * Relies on onCreate having already run handleArguments, because the title, bar visibility,
     * back button and start address all come from url and pageSettingInfo.
     */
    @Override
    public View createContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.station_fragment_web, container, false);
        toolbarView = root.findViewById(R.id.ll_bar);
        titleView = root.findViewById(R.id.tv_title);
        NullSafeOps.safeSetText(titleView, getTitle());
        backButton = root.findViewById(R.id.left_action_tv);
        backButton.setOnClickListener(this::onBackClicked);
        // The bar is hidden by is_hide_bar=true or by the full-screen flag _pdd_fs=1.
        if (isTitleBarHidden()) {
            NullSafeOps.safeSetViewVisibility(toolbarView, View.GONE);
        }

        if (shouldHideBackButton()) {
            NullSafeOps.safeSetViewVisibility(backButton, View.GONE);
        }

        webView = root.findViewById(R.id.web_view);

        WebSettings webSettings = webView.getSettings();
        webSettings.setAppCacheEnabled(true); //启用应用缓存
        webSettings.setUserAgentString(UserAgentHelper.getBizUserAgent());
        webSettings.supportMultipleWindows();  //多窗口
        webSettings.setAllowContentAccess(true); //是否可访问Content Provider的资源，默认值 true
        webSettings.setSaveFormData(true);
        webSettings.setLoadsImagesAutomatically(true);   //支持自动加载图片
        webSettings.setJavaScriptEnabled(true);//设置支持Javascript
        webSettings.setDomStorageEnabled(true);//必须保存
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);// 设置网页可以通过 JavaScript 打开新窗口
        webSettings.setDatabaseEnabled(false);  //本地数据库存储
        webView.setDownloadListener(new ExternalDownloadListener());

        webView.setInitialScale(68);
        webSettings.setDefaultTextEncodingName("UTF-8");//设置编码格式
        webView.setEnabled(true); //设置WebView是否可用
        webView.setDrawingCacheEnabled(true); //设置是否绘制缓存
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY); //设置是否重叠滚动条
        webView.setAlwaysDrawnWithCacheEnabled(true); //子视图始终使用绘制缓存
        //支持缩放
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        //缩放至屏幕的大小
        webSettings.setUseWideViewPort(true);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);
        // 设置WebViewClient
        webView.setWebViewClient(new BrowserWebViewClient());

        // The scroll listener is only attached on API 23+, so getScrollOffset stays 0 on older
        // devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            webView.setOnScrollChangeListener(new OnScrollChangeListener() {
                @Override
                public void onScrollChange(View view, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                    // The offset is cached before forwarding, so getScrollOffset works even when
                    // no external listener is set.
                    WebFragment.this.scrollY = scrollY;
                    if (scrollListener != null) {
                        scrollListener.onScrollChange(view, scrollX, scrollY, oldScrollX, oldScrollY);
                    }
                }
            });
        }


        WebChromeClient webChromeClient = new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                PLog.i(TAG, consoleMessage.message() + "");

                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                PLog.i(TAG, message + "");

                return super.onJsAlert(view, url, message, result);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                String decode = Uri.decode(view.getUrl());
                boolean forbidTitle = pageSettingInfo != null && TextUtils.equals("true", pageSettingInfo.forbidHtmlTitle);
                //标题不是URL的一部分时，展示为原生标题
                if (webView != null && !forbidTitle && title != null && (decode == null || !decode.contains(title))) {
                    NullSafeOps.safeSetText(titleView, title);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                WebFragment.this.filePathCallback = filePathCallback;
                String[] acceptTypes = fileChooserParams.getAcceptTypes();
                String chosenType = null;
                for (int i = 0; i < acceptTypes.length; i++) {
                    PLog.e(TAG, "接收到的类型为:" + acceptTypes[i]);
                    String type = NullSafeOps.safeStringEquals(acceptTypes[i], "") ? "image/*" : acceptTypes[i];
                    if (chosenType == null && type != null && (type.contains("image") || type.contains("video"))) {
                        chosenType = type;
                    }
                }
                if (chosenType == null) {
                    answerFileChooserEmpty();
                } else {
                    handleFileChooser(chosenType);
                }
                return true;
            }

            // 旧版接口的文件选择回调
            @Override
            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                // Legacy single-Uri chooser path: its callback is stored in fileUriCallback rather
                // than filePathCallback.
                WebFragment.this.fileUriCallback = valueCallback;
                // 启动图片选择器
                handleFileChooser(acceptType);
            }

            /**
             * 处理文件选择请求（根据类型分发）
             * @param acceptType MIME类型（image/*, video/*等）
             */
            private void handleFileChooser(final String acceptType) {
                // Permissions are checked in order, storage first and then camera. Each success
                // callback re-enters this method, so the second check runs after the first grant,
                // and any denial answers the pending callback empty.
                if (!isAdded()) {
                    return;
                }

                // 权限检查
                if (!PermissionUtils.hasStationPermissions(true)) {
                    PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                        @Override
                        public void onFailedCallBack() {
                            PLog.i(TAG, "request permission fail");
                            answerFileChooserEmpty();
                        }

                        @Override
                        public void onSuccessCallBack() {
                            PLog.i(TAG, "request permission success");
                            handleFileChooser(acceptType);
                        }
                    }, true, true);
                    return;
                }

                if (!PermissionUtils.hasCameraPermission()) {
                    PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                        @Override
                        public void onFailedCallBack() {
                            PLog.i(TAG, "request permission fail");
                            answerFileChooserEmpty();
                        }

                        @Override
                        public void onSuccessCallBack() {
                            PLog.i(TAG, "request permission success");
                            handleFileChooser(acceptType);
                        }
                    }, true, Manifest.permission.CAMERA);
                    return;
                }

                PLog.i(TAG, "accept : " + acceptType);

                // 图片类型处理
                if (acceptType.contains("image")) {
                    // Builds a timestamped target such as IMG_20240131_093005.jpg in the normal
                    // image source directory. The Uri is kept so onActivityResult can return it
                    // when the camera sends back no data.
                    String dirPath = NullSafeOps.safeGetFilePath(ExternalStorage.getSourceDir(ImageSource.NORMAL)) + File.separator;
                    String imageFileName = "IMG_" + DateFormat.format("yyyyMMdd_HHmmss",
                            Calendar.getInstance(Locale.CHINA)) + ".jpg";
                    File imageFile = new File(dirPath + imageFileName);


                    cameraImageUri = Uri.fromFile(imageFile);  // 保留Uri用于回调
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getContext() != null) {
                        cameraImageUri = StationFileProvider.getUriForFile(getContext(),
                                NullSafeOps.safeGetPackageName(getContext()) + ".pdd_station.fileProvider",
                                imageFile);
                    }

                    CameraLauncher.launch(getActivity(), cameraImageUri, PHOTO_REQUEST);
                }
                // 视频类型处理
                else if (acceptType.contains("video")) {
                    Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
                    // EXTRA_DURATION_LIMIT is in seconds, so clips stop at 5 seconds.
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 5); // 设置视频拍摄时长
                    intent.putExtra("android.intent.extras.CAMERA_FACING_FRONT", 1);
                    intent.putExtra("android.intent.extras.CAMERA_FACING", 1);  // 发送到MediaStore Intent的相机ID
                    intent.putExtra("camerasensortype", 2);//发送到MediaStore Intent的相机传感器类型

                    // High quality is requested on every device except those for which
                    // DeviceRomUtil.isL2s() is true.
                    if (!DeviceRomUtil.isL2s()) {
                        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);//录制视频的质量 0低画质（最小文件）到 1高画质（最佳画质）。
                    }
                    startActivityForResult(intent, VIDEO_REQUEST);
                } else {
                    // Only reachable from the legacy openFileChooser path, since onShowFileChooser
                    // only forwards image or video types.
                    answerFileChooserEmpty();
                }

            }

        };

        webView.setWebChromeClient(webChromeClient);

        // Cookies are synced on every start except the app's first launch.
        if (getContext() != null && !StartupUtils.isFirstLaunch(getContext())) {
            CookieUtils.syncCookies(getContext(), null);
        }


        // 注入微件JS桥
        webView.addJavascriptInterface(new StationJsBridge(new JsApiContext(getActivity(), this), true), "deliver");

        // Remote inspection of page content is turned on only in debug builds.
        if (AppInfo.debugEnabled) {
            //设置处于debug调试模式， 支持使用chrome://inspect/#devices进行调试
            WebView.setWebContentsDebuggingEnabled(true);
        }

        // load_url_time is stamped before any address check, so it is recorded even when loading
        // is skipped.
        performanceData.load_url_time = TimeStamp.getRealLocalTimeV2();
        // With this experiment on, an address that fails verification is not loaded. A toast is
        // shown instead and currentUrl stays unset; with it off, the address loads unchecked.
        if (AbTest.isTrue("ab_web_safe_polish_53000", false)) {
            if (!UrlLoadVerifier.getInstance().verifyUrl(url, "fragment_load", true)) {
                // url 非法，不加载，给出兜底提示
                ToastUtil.showShort(getString(R.string.station_web_page_open_failed));
                PLog.w(TAG, "verify fragment entry url illegal, skip load: %s", url);
            } else {
                currentUrl = url;
                webView.loadUrl(url, buildExtraHeaders());
            }
        } else {
            currentUrl = url;
            webView.loadUrl(url, buildExtraHeaders());
        }

        Logger.i(TAG, "performanceData:" + performanceData.toString());

        // Subscribes to the two bus names that onReceive relays into the page.
        registerMessages(Arrays.asList(H5_NOTIFICATION_EVENT, H5_POST_NOTIFICATION));

        // ADJUST_RESIZE shrinks the window when the keyboard opens, so focused page inputs stay
        // visible.
        if (isAdded()) {
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        MecoInitializer.refreshNovaAdapter();

        return root;
    }


    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    @Override
    public boolean isAtBottom() {
        // True only when the query parameter _pdd_fs is exactly "1". It drives the immersive
        // header value and the status-bar branch in updateVisibility.
        return NullSafeOps.safeStringEquals("1", pageSettingInfo != null ? pageSettingInfo.fs : "");
    }

    public String getCurrentUrl() {
        return currentUrl;
    }

    @Override
    public void setScrollListener(View.OnScrollChangeListener listener) {
        this.scrollListener = listener;
    }

    @Override
    public int getScrollOffset() {
        return scrollY;
    }

    @Override
    public void setScrollEnabled(boolean visible) {
        // Despite its name, this only toggles SYSTEM_UI_FLAG_LIGHT_STATUS_BAR on the window decor:
        // true sets it and false clears it, leaving the other flags intact. Below API 23 or
        // without an activity it does nothing.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || getActivity() == null) {
            return;
        }
        View decor = getActivity().getWindow().getDecorView();
        int systemUiVisibility = decor.getSystemUiVisibility();
        if (visible) {
            systemUiVisibility = systemUiVisibility | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        } else {
            systemUiVisibility = systemUiVisibility & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
        }
        decor.setSystemUiVisibility(systemUiVisibility);
    }

    /**
     * 是否隐藏返回按钮
     */
    public boolean shouldHideBackButton() {
        // Either source hides the button: the isHideBackBtn argument or is_hide_back_btn=true in
        // the page address.
        String hideBackButtonString = ConsumerUtil.Optional.of(pageSettingInfo).map(WebFragment::hideBackButtonOf).orElse("false");
        return hideBackButtonFlag || TextUtils.equals("true", hideBackButtonString);
    }

    /**
     * fragment显示发生变化
     * @param visible
     */
    @Override
    public void updateVisibility(boolean visible) {
        super.updateVisibility(visible);
        // Visibility changes reach the page as onPageHide or onPageShow, each with an empty
        // success response.
        if (!visible) {
            PLog.i(TAG, "onPageHide");
            sendJsEvent("onPageHide", JsonUtil.toJson(wrapJsResponse(null)));
        } else {
            PLog.i(TAG, "onPageShow");
            sendJsEvent("onPageShow", JsonUtil.toJson(wrapJsResponse(null)));

            // Non-immersive pages reset the host's status-bar color with -1. Immersive pages take
            // their status-bar style from the _pdd_sbs parameter instead.
            if (!isAtBottom()) {
                if (getActivity() != null && getActivity() instanceof BaseStationActivity) {
                    ((BaseStationActivity) getActivity()).applyStatusBarColor(-1);
                }
            } else {
                applyStatusBarStyle();
            }
        }
    }

    /**
     * 判断标题是否隐藏
     */
    public boolean isTitleBarHidden() {
        String hideBarString = ConsumerUtil.Optional.of(pageSettingInfo).map(WebFragment::hideBarOf).orElse("false");
        String fullScreenFlag = ConsumerUtil.Optional.of(pageSettingInfo).map(WebFragment::fullScreenFlagOf).orElse("0");
        return TextUtils.equals("true", hideBarString) || TextUtils.equals("1", fullScreenFlag);
    }

    public String getTitle() {
        return ConsumerUtil.Optional.of(pageSettingInfo).map(WebFragment::titleOf).orElse("");
    }

    public void applyStatusBarStyle() {
        // A missing or empty _pdd_sbs means "3". "1" clears the light status-bar flag, "3" sets
        // it, and any other value leaves the flag unchanged.
        String statusbarStatus = pageSettingInfo != null ? pageSettingInfo.statusColor : "3";
        if (TextUtils.isEmpty(statusbarStatus)) {
            statusbarStatus = "3";
        }
        if (NullSafeOps.safeStringEquals("1", statusbarStatus)) {
            setScrollEnabled(false);
        } else if (NullSafeOps.safeStringEquals("3", statusbarStatus)) {
            setScrollEnabled(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.i(TAG, "onActivityResult");
        // Only RESULT_OK and RESULT_CANCELED are handled; any other result code leaves pending
        // callbacks untouched.
        if (resultCode == android.app.Activity.RESULT_OK) {
            switch (requestCode) {
                //图片和视频选择结果回调
                case PHOTO_REQUEST:   //拍摄图片和视频
                    Logger.i(TAG, "PHOTO_REQUEST");
                    if (filePathCallback != null) {
                        Uri[] results = null;

                        // With no intent data the camera wrote straight to cameraImageUri, so that
                        // Uri is the result.
                        if (data == null) {
                            //拍摄照片
                            results = new Uri[]{cameraImageUri};
                        } else {
                            String dataString = data.getDataString();
                            ClipData clipData = data.getClipData();
                            // ClipData items fill the array first, but a non-null data string then
                            // replaces it. For example, two clip items plus a data string yield a
                            // single-element array. When neither is present, cameraImageUri is
                            // used.
                            if (clipData != null) {
                                results = new Uri[clipData.getItemCount()];
                                for (int i = 0; i < clipData.getItemCount(); i++) {
                                    ClipData.Item item = clipData.getItemAt(i);
                                    results[i] = item.getUri();
                                }
                            }
                            //照片选择
                            if (dataString != null)
                                results = new Uri[]{Uri.parse(dataString)};
                            if (results == null)
                                results = new Uri[]{cameraImageUri};

                        }
                        filePathCallback.onReceiveValue(results);
                        filePathCallback = null;
                    } else if (fileUriCallback != null) {
                        Uri result = data == null || resultCode != android.app.Activity.RESULT_OK ? null : data.getData();
                        fileUriCallback.onReceiveValue(result);
                        fileUriCallback = null;
                    }

                    break;
                case VIDEO_REQUEST:
                    Logger.i(TAG, "VIDEO_REQUEST");
                    if (fileUriCallback != null) {
                        // resultCode is already RESULT_OK in this branch, so the result is null
                        // only when the intent is missing. The array callback receives a
                        // one-element array even when that element is null.
                        Uri result = data == null || resultCode != android.app.Activity.RESULT_OK ? null : data.getData();
                        fileUriCallback.onReceiveValue(result);
                        fileUriCallback = null;
                    }
                    if (filePathCallback != null) {
                        Uri result = data == null || resultCode != android.app.Activity.RESULT_OK ? null : data.getData();
                        filePathCallback.onReceiveValue(new Uri[]{result});
                        filePathCallback = null;
                    }
                    break;
                case REQUEST_IMAGE_GET:
                    // A single pick is resolved to a file path; multiple picks are resolved per
                    // ClipData item.
                    PhotoUtils.notifyResult(true, getPathFromIntent(data));
                    break;
                case REQUEST_IMAGE_GETS:
                    PhotoUtils.notifyResults(true, getPathsFromClipData(data));
                    break;
                case REQUEST_IMAGE_CAPTURE:
                    PhotoUtils.notifyResult(true, null);
                    break;
                case 2: // 选择打印机
                    ArrayList<JsBridgegetConnectedPrintersModule.JsPrinter> list = new ArrayList<>();

                    JsBridgegetConnectedPrintersModule.JsPrinter printer = new JsBridgegetConnectedPrintersModule.JsPrinter();
                    printer.uuid = data.getStringExtra("uuid");
                    printer.name = data.getStringExtra("name");
                    printer.isDefault = data.getBooleanExtra("isDefault", false);

                    list.add(printer);
                    JsBridgegetConnectedPrintersModule.PrintersData printersData = new JsBridgegetConnectedPrintersModule.PrintersData();
                    printersData.list = list;
                    break;

                default:
                    break;
            }
        } else if (resultCode == android.app.Activity.RESULT_CANCELED) {
            // A cancel answers any pending WebView callback with null, and PhotoUtils requests
            // with a failure flag.
            if (fileUriCallback != null) {
                fileUriCallback.onReceiveValue(null);
                fileUriCallback = null;
            }
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }

            if (requestCode == REQUEST_IMAGE_CAPTURE || requestCode == REQUEST_IMAGE_GET) {
                PhotoUtils.notifyResult(false, "");
            } else if (requestCode == REQUEST_IMAGE_GETS) {
                PhotoUtils.notifyResults(false, null);
            }
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // The web engine is initialized before super.onCreate. WebSwitch.enabled is consumed here,
        // so is_first_load is true only for the first fragment created while the switch is set.
        MecoInitializer.ensureInit(PddActivityThread.getApplication());
        if (WebSwitch.enabled) {
            performanceData.is_first_load = true;
            WebSwitch.enabled = false;
        }
        performanceData.page_start_time = TimeStamp.getRealLocalTimeV2();
        performanceData.is_pda = AppInfo.isPda();
        super.onCreate(savedInstanceState);
        // Arguments are parsed here, ahead of createContentView, which reads url and
        // pageSettingInfo.
        handleArguments(getArguments());
    }

    @Override
    public void onReceive(JsonMessage message) {
        super.onReceive(message);
        // Only the message's "data" field is sent to the page, wrapped in a success response.
        if (NullSafeOps.safeStringEquals(message.name, H5_NOTIFICATION_EVENT)) {
            sendJsEvent("onEventPosted", JsonUtil.toJson(wrapJsResponse(message.data.opt("data"))));
        } else if (NullSafeOps.safeStringEquals(message.name, H5_POST_NOTIFICATION)) {
            sendJsEvent("onPostNotification", JsonUtil.toJson(wrapJsResponse(message.data.opt("data"))));
        }
    }

    @Override
    public void handleJsCall(JSONObject object) {
        if (webView != null) {
            // Bridge replies are posted to the UI task queue so that evaluateJavascript runs on
            // the UI thread. Replies arriving after the view is gone are dropped.
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "WebFragment#invoke", () -> invokeJsCallback(object));
        }
    }

    private void handleArguments(Bundle paramBundle) {
        if (paramBundle == null) {
            return;
        }
        // url stays null when the key is absent, and the method returns early on an empty address,
        // leaving pageSettingInfo null.
        if (paramBundle.containsKey(KEY_URL)) {
            this.url = paramBundle.getString(KEY_URL, "");
            this.hideBackButtonFlag = paramBundle.getBoolean("isHideBackBtn", false);
        }
        if (TextUtils.isEmpty(this.url)) {
            return;
        }

        if (UrlLoadVerifier.getInstance().isHttpUrl(url) && url.toLowerCase(java.util.Locale.US).startsWith("http://")) {
            String origin = url;
            // 实验 ab_http_to_https_load_53101：首次加载 http 是否自动升级 https（默认关闭）
            boolean upgraded = AbTest.isTrue("ab_http_to_https_load_53101", false);
            if (upgraded) {
                this.url = UrlLoadVerifier.getInstance().toHttpsUrl(url);
                PLog.i(TAG, "upgrade fragment entry http url to https: %s -> %s", origin, url);
            }
            UrlLoadVerifier.reportWebHttp(origin, "fragment_load", upgraded);
        }

        // The query parameters of the possibly upgraded address become page settings. For example,
        // "?title=Orders&_pdd_fs=1&_pdd_sbs=1" gives title "Orders", a hidden title bar, immersive
        // mode, and a cleared light status-bar flag.
        Uri uri = Uri.parse(url);
        this.pageSettingInfo = new WebPageSettingInfo();
        this.pageSettingInfo.hideBackButton = UriParamGuard.getQueryParameterSafe(uri, "is_hide_back_btn");
        this.pageSettingInfo.hideBar = UriParamGuard.getQueryParameterSafe(uri, "is_hide_bar");
        this.pageSettingInfo.title = UriParamGuard.getQueryParameterSafe(uri, "title");
        this.pageSettingInfo.transparent = UriParamGuard.getQueryParameterSafe(uri, "is_bg_transparent");
        this.pageSettingInfo.fs = UriParamGuard.getQueryParameterSafe(uri, "_pdd_fs");
        this.pageSettingInfo.forbidHtmlTitle = UriParamGuard.getQueryParameterSafe(uri, "forbidWebViewTitle");
        this.pageSettingInfo.statusColor = UriParamGuard.getQueryParameterSafe(uri, "_pdd_sbs");
    }


    /**
     * 页面加载附带 uno 上下文 header
     */
    private Map<String, String> buildExtraHeaders() {
        Map<String, String> header = new HashMap<>();
        JSONObject headerJson = new JSONObject();
        try {
            // The header carries the immersive flag, the status-bar height in dp truncated to int,
            // and the top-bar height. For example, immersive mode with a 24.7 dp status bar gives
            // {"immerse":"1","sh":24,...}. A JSON error only logs, so the header is still sent
            // with whatever was put.
            headerJson.put("immerse", isAtBottom() ? "1" : "0");
            headerJson.put("sh", (int)WebImmersiveUtils.getStatusBarHeightDp(getActivity()));
            headerJson.put("nh", WebImmersiveUtils.getTopBarHeightDp(getActivity()));
        } catch (JSONException e) {
            Logger.e(TAG, e);
        }
        NullSafeOps.safeMapPut(header, "p-uno-context", headerJson.toString());
        return header;
    }

    @Override
    public void sendJsEvent(JSONObject event) {
        // JSONObject's string form is valid script, so an event becomes a call like
        // onXNativeEvent({"name":"onPageShow","response":{...}}).
        String jsMethod = String.format("onXNativeEvent(%s)", event);
        PLog.i(TAG, "jsEvent:" + jsMethod);
        if (webView != null) {
            webView.evaluateJavascript(jsMethod, WebFragment::ignoreResult);
        }
    }

    /**
     * param must be JSON object text, since it is parsed again to nest it under "response". Any
     * failure, including a parse error, is caught and printed.
     */
    private void sendJsEvent(String key, String param) {
        JSONObject event = new JSONObject();
        try {
            event.put("name", key);
            event.put("response", new JSONObject(param));
            String jsMethod = String.format("onXNativeEvent(%s)", event);
            PLog.i(TAG, "jsEvent:" + jsMethod);
            webView.evaluateJavascript(jsMethod, WebFragment::ignoreResult);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private <T> JsApiReponse<T> wrapJsResponse(T data) {
        // Every response sent from here reports success, with code 0 and message "ok".
        JsApiReponse<T> response = new JsApiReponse<>(true, 0, "ok", data);

        return response;
    }

    private String getPathFromIntent(Intent data) {
        // Returns "" rather than null when there is no intent or no context.
        if (data == null || getContext() == null) {
            return "";
        }
        return resolveUriPath(data.getData());
    }

    private String[] getPathsFromClipData(Intent data) {
        if (data == null) return null;
        try {
            ClipData clipData = data.getClipData();
            // An intent without ClipData makes this throw. The catch then falls back to the
            // intent's single data Uri, giving a one-element array, or null when that path is
            // empty.
            int count = clipData.getItemCount();
            String[] paths = new String[count];
            for (int i = 0; i < count; i++) {
                paths[i] = resolveUriPath(clipData.getItemAt(i).getUri());
            }
            return paths;
        } catch (Exception e) {
            e.printStackTrace();
            try {
                String singlePath = getPathFromIntent(data);
                return TextUtils.isEmpty(singlePath) ? null : new String[]{singlePath};
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    private String resolveUriPath(Uri uri) {
        if (uri == null || getContext() == null) {
            return "";
        }
        // The result stays "" for unhandled schemes or document authorities. It is null when a
        // provider query finds no row.
        String imagePath = "";
        String downloadsPath = "content://downloads/public_downloads";
        // DocumentProvider
        if (DocumentsContract.isDocumentUri(getContext(), uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // A media document id such as "image:42" is split to "42" and queried as "_id=42"
            // against external images. A downloads document id is parsed as a number and appended
            // to the public downloads Uri.
            if (NullSafeOps.safeStringEquals("com.android.providers.media.documents", uri.getAuthority())) {
                // 图片解析路径
                String id = NullSafeOps.safeStringSplit(docId, ":")[1];
                String selection = MediaStore.Images.Media._ID + "=" + id;
                imagePath = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if (NullSafeOps.safeStringEquals("com.android.providers.downloads.documents", uri.getAuthority())) {
                // 文件解析路径
                Uri contentUri = ContentUris.withAppendedId(Uri.parse(downloadsPath), SafeCalls.parseLongSafely(docId));
                imagePath = queryDataColumn(contentUri, null);
            }
        } else if (NullSafeOps.safeStringEqualsIgnoreCase("content", uri.getScheme())) {
            // MediaStore (and general)
            imagePath = queryDataColumn(uri, null);
        } else if (NullSafeOps.safeStringEqualsIgnoreCase("file", uri.getScheme())) {
            // File
            imagePath = uri.getPath();
        }
        Logger.i(TAG, imagePath);
        return imagePath;
    }

    private String queryDataColumn(Uri uri, String selection) {
        String path = null;
        try {
            // Returns null before touching the content resolver once the fragment is detached. Any
            // query error is swallowed, which also yields null.
            if (!isAdded()) {
                return null;
            }
            // 从数据库中查询
            Cursor cursor = getContext().getContentResolver().query(uri, null, selection, null, null);
            if (cursor != null) {
                try {
                    // Only the first row's DATA column is read.
                    if (cursor.moveToFirst()) {
                        path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ignore) {

        }

        return path;
    }

    /**
     * Accessors used by the Optional chains, so a null pageSettingInfo maps to the chain's default
     * value.
     */
    private static String titleOf(WebPageSettingInfo info) {
        return info.title;
    }

    private static String fullScreenFlagOf(WebPageSettingInfo info) {
        return info.fs;
    }

    private static String hideBarOf(WebPageSettingInfo info) {
        return info.hideBar;
    }

    private static String hideBackButtonOf(WebPageSettingInfo info) {
        return info.hideBackButton;
    }

    /**
     * Script return values from events are not used.
     */
    private static void ignoreResult(Object o) {
    }

    private void invokeJsCallback(JSONObject response) {
        // Formats the bridge reply into an onXJsApiResponse(...) call that page script receives.
        String jsMethod = SafeCalls.formatSafely("onXJsApiResponse(%s)", response);
        PLog.i(TAG, "invoke:" + jsMethod);
        if (webView != null) {
            webView.evaluateJavascript(jsMethod, WebFragment::ignoreCallbackResult);
        }
    }

    private static void ignoreCallbackResult(Object o) {
    }

    /**
     * Answers whichever chooser callback is pending with null and clears it. This ends the page's
     * request, so a later chooser can open.
     */
    private void answerFileChooserEmpty() {
        if (fileUriCallback != null) {
            fileUriCallback.onReceiveValue(null);
            fileUriCallback = null;
        }
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Handles every navigation itself, so each page load carries the p-uno-context header built
     * from the current settings.
     */
    private class BrowserWebViewClient extends WebViewClient {

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            PLog.i(TAG, "shouldOverrideUrlLoading:" + url);
            // Reload reporting is on unless this experiment is turned off.
            if (AbTest.isTrue("ab_web_url_reload_report_53000", true)) {
                WebTrackUtil.reportPageReload(url, "fragment_reload");
            }
            if (UrlLoadVerifier.getInstance().isHttpUrl(url) && url.toLowerCase(java.util.Locale.US).startsWith("http://")) {
                // 实验 ab_http_to_https_reload_53101：跳转 http 是否自动升级 https（默认关闭）
                boolean redirectUpgraded = AbTest.isTrue("ab_http_to_https_reload_53101", false);
                String targetUrl = url;
                if (redirectUpgraded) {
                    targetUrl = UrlLoadVerifier.getInstance().toHttpsUrl(url);
                    PLog.i(TAG, "upgrade fragment redirect http url to https: %s -> %s", url, targetUrl);
                }
                UrlLoadVerifier.reportWebHttp(url, "fragment_reload", redirectUpgraded);
                url = targetUrl;
            }
            // A blocked address is still consumed by returning true, so the WebView does not load
            // it either.
            if (AbTest.isTrue("ab_web_reload_verify_polish_53000", false)
                    && UrlLoadVerifier.getInstance().isUnverifiedUrl(url, "fragment_reload")) {
                PLog.w(TAG, "verify fragment redirect url illegal, block: %s", url);
                return true;
            }
            // The headers are rebuilt per navigation, so they reflect the current immersive state
            // and bar heights.
            view.loadUrl(url, buildExtraHeaders());
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // currentUrl follows each page start, including redirects, not only the entry address.
            WebFragment.this.currentUrl = url;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            PLog.i(TAG, "onRenderProcessGone, didCrash:" + (detail == null || Build.VERSION.SDK_INT <  Build.VERSION_CODES.O ? null : detail.didCrash()));
            // The field is dropped first so later script calls skip the dead view. The view is
            // then detached from its parent and destroyed. Returning true reports the loss as
            // handled.
            if (view == webView) {
                webView = null;
            }
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.destroy();
            return true;
        }
    }

    /**
     * Downloads are not fetched in-app; the address is handed to another app's VIEW activity.
     */
    private class ExternalDownloadListener implements DownloadListener {
        @Override
        public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
            try {
                PLog.i(TAG, "on download start: " + url);
                Uri uri = Uri.parse(url);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                ActivityInfo info = intent.resolveActivityInfo(getActivity().getPackageManager(), intent.getFlags());
                // The intent is started only when a resolving activity exists and is exported.
                // Otherwise, or on any exception, the download is only logged.
                if (info != null && info.exported) {
                    startActivity(intent);
                } else {
                    PLog.i(TAG, "No activity found to handle");
                }
            } catch (Exception e) {
                PLog.e(TAG, e);
            }

        }
    }


    /**
     * Returns the live object, so the timings are those recorded at the time of the call.
     */
    @Override
    public JSBridgeGetContainerPerformance.PerformanceData getPerformanceData() {
        return performanceData;
    }

    /**
     * The back button closes the whole host activity, not just this page's history.
     */
    private void onBackClicked(View view) {
        if (isAdded()) {
            getActivity().finish();
        }
    }

}
