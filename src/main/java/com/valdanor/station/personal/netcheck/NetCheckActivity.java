/*
 * Runs a four-stage network check on one screen: download speed, upload speed, ping time and
 * signal strength, shown in that order with a rotating ring per stage. Each stage starts the next
 * one from its completion callback, and each stage's result handler also runs on the UI thread.
 * The download stage fetches a configured image and passes its PNG bytes to the upload stage,
 * which re-sends them to an upload service. The download stage also fills the shared bandwidth
 * field, which the signal stage finally prints. Any failed stage cancels every animation and swaps
 * to the failure layout, and the isChecking flag decides whether the back button asks before
 * leaving.
 */
package com.valdanor.station.personal.netcheck;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.TextView;

import com.melvetor.android.common.util.NetworkUtils;
import com.android.efix.PatchProxy;
import com.android.efix.PatchResult;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.valdanor.core.config.Configuration;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.common.upload.interfaces.SignatureProvider;
import com.valdanor.pinduoduo.common.upload.interfaces.FileUploadListener;
import com.valdanor.pinduoduo.common.upload.entity.UploadTask;
import com.valdanor.pinduoduo.common.upload.entity.ImageUploadResponse;
import com.valdanor.pinduoduo.common.upload.task.GalerieService;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.glide.target.BitmapTarget;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.StationCallback;
import com.valdanor.station.config.env.EnvConfig;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.UiThreadHelper;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

import xmg.mobilebase.sensitiveapi.SensitiveApiGuard;

/**
 * Holds the views and animators looked up once in initViews. They are reused across retries, so
 * resetViews must return them to the initial state before each new run.
 */
public class NetCheckActivity extends BaseStationActivity {
    private static final String TAG = "NetCheckActivity";
    /**
     * Environment type 0 selects the first bucket name, and any other type selects the second.
     * When the patch hook intercepts the static initializer, the bucket stays null.
     */
    private static final String UPLOAD_BUCKET = PatchProxy.proxyStatic(1080).intercepted ? null : (EnvConfig.getEnvType() == 0 ? "station-private-temporary" : "station-image");
    private TextView tvCheckTitle;
    private TextView tvCheckTip;
    private TextView tvDownloadSpeed;
    private TextView tvUploadSpeed;
    private TextView tvPing;
    private TextView tvSignal;
    private TextView tvDownloadLabel;
    private TextView tvUploadLabel;
    private TextView tvPingLabel;
    private TextView tvSignalLabel;
    private TextView tvBandwidth;
    private TextView tvRetry;
    private View ivOuterRing;
    private View ivDownloadRing;
    private View ivUploadRing;
    private View ivPingRing;
    private View ivSignalRing;
    private View layoutStart;
    private View layoutChecking;
    private View layoutFail;
    /**
     * One infinite rotation per ring, created in initViews; each stage cancels its own animator
     * when it finishes, and the outer one is cancelled only when the whole check ends.
     */
    private ObjectAnimator outerRingAnimator;
    private ObjectAnimator downloadAnimator;
    private ObjectAnimator uploadAnimator;
    private ObjectAnimator pingAnimator;
    private ObjectAnimator signalAnimator;
    //网络耗时检测兆宽带计算值
    private String bandwidth;
    //记录是否正在网络检测
    private boolean isChecking;
    /**
     * Source image for the download stage; its decoded and PNG-re-encoded size is the byte count
     * used for both speed figures.
     */
    private String downloadImageUrl;



    public NetCheckActivity() {
        // As in every method with this pattern, an intercepted PatchProxy call makes the method
        // return before any of its own logic runs.
        if (PatchProxy.proxy(this, 1036).intercepted) {
            return;
        }
        isChecking = false;
        // The URL comes from the configuration key, with the literal as fallback when the key is
        // absent.
        downloadImageUrl = Configuration.getInstance().getConfiguration("station_base.download_speed_img", "https://cdn.example/f7d13d22-7971-4e1b-ab36-47e34526835c.png");
    }

    @Override
    public void initViews() {
        if (PatchProxy.proxy(this, 1039).intercepted) {
            return;
        }
        TextView textView = findViewById(R.id.et_title_name);
        SafeCalls.setText(textView, "网络检测");
        // While a check runs, leaving needs confirmation; otherwise the activity closes at once.
        findViewById(R.id.iv_title_back).setOnClickListener((v)-> {
            if (!isChecking) {
                finish();
            } else {
                StandardNormalDialog dialog = new StandardNormalDialog();
                dialog.setContent("退出将终止检测，确认退出吗？", null, "继续检测", "确认退出");
                // The dialog's confirm slot is labelled to continue checking and only returns
                // true, while the cancel slot is labelled to exit and is the one that calls
                // finish.
                dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                    @Override
                    public boolean onConfirm() {
                        return true;
                    }

                    @Override
                    public boolean onCancel() {
                        finish();
                        return true;
                    }
                });
                dialog.show(getSupportFragmentManager(), "NetCheckDialog");
            }
        });

        layoutStart = findViewById(R.id.ll_center);
        // 检测初始页
        SafeCalls.setVisibility(layoutStart, View.VISIBLE);

        // 检测中页
       layoutChecking = findViewById(R.id.ll_loading);
        SafeCalls.setVisibility(layoutChecking, View.GONE);

        // 检测失败页
        layoutFail = findViewById(R.id.ll_fail);
        SafeCalls.setVisibility(layoutFail, View.GONE);


        TextView inLine = findViewById(R.id.tv_in_line);
        SafeCalls.setText(inLine, "如设备网络处于可用状态而本平台无法连接网络时，可尝试检测网络，并将检测结果发送给我们");

        // 检测初始页开始检测
        TextView benginCheck = findViewById(R.id.tv_begin_check);
        SafeCalls.setText(benginCheck, "开始检测");
        // Swaps the start layout for the progress layout and starts the download stage. isChecking
        // is set right after, which is before any asynchronous result can arrive.
        benginCheck.setOnClickListener((v) -> {
            SafeCalls.setVisibility(layoutStart, View.GONE);

            SafeCalls.setVisibility(layoutChecking, View.VISIBLE);

            // 开始测试
            checkDownloadSpeed();
            // 标记开始检测
            isChecking = true;
        });


        // 重新测试
        tvRetry = findViewById(R.id.tv_retry);
        SafeCalls.setText(tvRetry, "重新检测");
        // Shared by the retry link on the result screen and the one on the failure screen. It
        // hides both other layouts, resets all labels and animations, and restarts from the
        // download stage.
        View.OnClickListener retryListener = (v) -> {
            SafeCalls.setVisibility(layoutStart, View.GONE);
            SafeCalls.setVisibility(layoutFail, View.GONE);
            SafeCalls.setVisibility(layoutChecking, View.VISIBLE);
            // The result-screen retry link stays hidden during a run and reappears only in
            // onSignalChecked.
            tvRetry.setVisibility(View.GONE);
            // 重置页面，恢复初始状态
            resetViews();
            // 开始检测
            checkDownloadSpeed();
            // 标记检测开始
            isChecking = true;
        };
        tvRetry.setOnClickListener(retryListener);


        // 检测失败
        TextView checkFail = findViewById(R.id.tv_check_fail);
        SafeCalls.setText(checkFail, "检测失败");
        TextView retry = findViewById(R.id.tv_check_retry);
        SafeCalls.setText(retry, "请确认网络连接正常后重新检测");

        // 重新测试 复用
        TextView tvRetry2 = findViewById(R.id.tv_retry_2);
        SafeCalls.setText(tvRetry2, "重新检测");
        tvRetry2.setOnClickListener(retryListener );




        tvCheckTitle =findViewById(R.id.tv_net_title);
        tvCheckTip =findViewById(R.id.tv_middle);

        ivOuterRing = findViewById(R.id.iv_center_bg);  //最外旋转环
        ivDownloadRing = findViewById(R.id.iv_center_1);
        ivUploadRing = findViewById(R.id.iv_center_2);
        ivPingRing = findViewById(R.id.iv_center_3);
        ivSignalRing = findViewById(R.id.iv_center_4);



        // All five animators are built before resetViews runs, because resetViews starts them and
        // onDestroy cancels them.
        outerRingAnimator = createRotateAnimator(ivOuterRing);
        downloadAnimator = createRotateAnimator(ivDownloadRing);
        uploadAnimator = createRotateAnimator(ivUploadRing);
        pingAnimator = createRotateAnimator(ivPingRing);
        signalAnimator = createRotateAnimator(ivSignalRing);

        tvDownloadLabel = findViewById(R.id.tv_state_1);
        tvDownloadSpeed = findViewById(R.id.tv_info_1);
        tvUploadLabel = findViewById(R.id.tv_state_2);
        tvUploadSpeed = findViewById(R.id.tv_info_2);
        tvPingLabel = findViewById(R.id.tv_state_3);
        tvPing = findViewById(R.id.tv_info_3);
        tvSignalLabel = findViewById(R.id.tv_state_4);
        tvSignal = findViewById(R.id.tv_info_4);
        tvBandwidth = findViewById(R.id.tv_middle_unit);
        // Runs once at init, so the rings already spin while the start layout is still showing and
        // the progress layout is hidden.
        resetViews();
    }


    /**
     * Restores the 0% title, the unit-only labels, the red loading ring, the visible stage rings
     * and the empty values, then restarts every animator. A retry needs this because the previous
     * run changed these views and may have cancelled the animators.
     */
    private void resetViews() {
        if (PatchProxy.proxy(this, 1051).intercepted) {
            return;
        }
        SafeCalls.setText(tvCheckTitle, "检测中 0% …");
        SafeCalls.setText(tvCheckTip, "预计2分钟之内完成，请不要退出");

        SafeCalls.setText(tvDownloadLabel, "下载网速（Mbps）");
        SafeCalls.setText(tvUploadLabel, "上传网速（Mbps）");
        SafeCalls.setText(tvPingLabel, "PING（ms）");
        SafeCalls.setText(tvSignalLabel, "信号强度（dBm）");

        ivOuterRing.setBackgroundResource(R.drawable.ic_red_loading);

        SafeCalls.setVisibility(ivDownloadRing, View.VISIBLE);
        SafeCalls.setVisibility(ivUploadRing, View.VISIBLE);
        SafeCalls.setVisibility(ivPingRing, View.VISIBLE);
        SafeCalls.setVisibility(ivSignalRing, View.VISIBLE);

        SafeCalls.setText(tvDownloadSpeed, "");
        SafeCalls.setText(tvUploadSpeed, "");
        SafeCalls.setText(tvPing, "");
        SafeCalls.setText(tvSignal, "");
        tvBandwidth.setVisibility(View.GONE);


        outerRingAnimator.start();
        downloadAnimator.start();
        uploadAnimator.start();
        pingAnimator.start();
        signalAnimator.start();
    }

    /**
     * Builds a one-second linear rotation from 0 to 359 degrees that repeats without end, until it
     * is cancelled.
     */
    private ObjectAnimator createRotateAnimator(View view) {
        PatchResult patchResult = PatchProxy.proxyWithArg(view, this, 1054);
        if (patchResult.intercepted) {
            return (ObjectAnimator) patchResult.result;
        }
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "rotation", 0f, 359f);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(1000L);
        animator.setInterpolator(new LinearInterpolator());
        return animator;
    }

    @Override
    public int getLayoutId() {
            return R.layout.activity_net_check;
    }



    /**
     * 获取上下文
     */
    private Context getActivityContext() {
        // Gives the anonymous callbacks below the activity itself as a Context for Glide and
        // NetworkUtils.
        return NetCheckActivity.this;
    }

    /**
     * 检测失败，停止动画并显示失败页
     */
    private void onCheckFailed() {
        // Called from the download, upload, ping and signal stages when they cannot produce a
        // result.
        if (PatchProxy.proxy(this, 1064).intercepted) {
            return;
        }
        // A finishing activity keeps its current views untouched.
        if (isFinishing()) {
            return;
        }

        // Cancelling stops the rings at their current angle. resetViews starts them again on the
        // next retry.
        outerRingAnimator.cancel();
        downloadAnimator.cancel();
        uploadAnimator.cancel();
        pingAnimator.cancel();
        signalAnimator.cancel();

        SafeCalls.setVisibility(layoutStart, View.GONE);
        SafeCalls.setVisibility(layoutChecking, View.GONE);
        SafeCalls.setVisibility(layoutFail, View.VISIBLE);

        // 标记检测结束
        isChecking = false ;
    }

    @Override
    public void onDestroy() {
        // Checks only the outer animator because initViews creates all five together, so if the
        // first exists the others do too.
        if (outerRingAnimator != null) {
            outerRingAnimator.cancel();
            downloadAnimator.cancel();
            uploadAnimator.cancel();
            pingAnimator.cancel();
            signalAnimator.cancel();
        }
        super.onDestroy();
    }


    /**
     * 下载网速检测
     */
    private void checkDownloadSpeed() {
        if (PatchProxy.proxy(this, 1066).intercepted) {
            return;
        }
        // Timing starts before the request is made, so the elapsed time covers loading, decoding
        // and the later PNG encoding.
        long startTime = SystemClock.elapsedRealtime();

        // The disk cache is disabled so the image is not served from a cached copy on disk.
        GlideUtils.with(getActivityContext()).load(downloadImageUrl).diskCacheStrategy(DiskCacheStrategy.NONE)
                .asBitmap()
                .into(new BitmapTarget () {
                    @Override
                    public void onLoadFailed(Drawable errorDrawable) {
                        Logger.i(TAG, "onLoadFailed");
                        onCheckFailed();
                    }

                    @Override
                    public void onResourceReady(Object resource) {
                        onBitmapReady((Bitmap) resource);
                    }

                    public void onBitmapReady(final Bitmap bitmap) {
                        Logger.i(TAG, "onResourceReady ");

                        if (isFinishing()) {
                            return;
                        }
                        // PNG encoding of a full bitmap is moved to an IO thread, and the activity
                        // is checked again there since it may have closed in between.
                        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "downLoadSpeed", new Runnable() {
                            @Override
                            public void run() {
                                if (isFinishing()) {
                                    return;
                                }
                                //在子线程做转化
                                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                                // The byte count measured is that of this lossless PNG
                                // re-encoding, not the size of the downloaded file.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                                byte[] byteArray = stream.toByteArray();

                                long useTime = SystemClock.elapsedRealtime() - startTime;
                                // Bytes divided by 1024 give KB, and dividing by milliseconds then
                                // multiplying by 8 gives roughly megabits per second. For example,
                                // 512000 bytes in 1000 ms gives 500 / 1000 * 8 = 4.0.
                                float speed = ((byteArray.length * 1.0f) / 1024) / useTime * 8;
                                DecimalFormat df = new DecimalFormat("0.0");
                                String result = df.format(speed);
                                DecimalFormat df_int = new DecimalFormat("0");
                                // The figure is rounded up to a whole number, so 4.0 gives "4" and
                                // 4.1 gives "5". It is kept for the final bandwidth sentence.
                                bandwidth = df_int.format(Math.ceil(speed));
                                Logger.i(TAG, "downLoadSpeed size: "+byteArray.length + " cost: "+useTime+" ;result: "+ result);
                                // The view updates and the upload request are posted back to the
                                // UI thread. The same byte array is then uploaded so both
                                // directions are measured with one payload size.
                                UiThreadHelper.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (isFinishing()) {
                                            return;
                                        }
                                        onDownloadSpeedChecked(result);
                                        checkUploadSpeed(byteArray);
                                    }
                                });
                            }
                        });
                    }
        });
    }

    /**
     * 下载网速检测完成
     * @param downloadSpeed 下载网速（Mbps）
     */
    private void onDownloadSpeedChecked(String downloadSpeed) {

        // Marks the first stage done: the title shows 25%, the label gains a colon, and the speed
        // text replaces the spinning ring.
        if (PatchProxy.proxyWithArg(downloadSpeed, this, 1069).intercepted) {
            return;
        }
        downloadAnimator.cancel();

        SafeCalls.setText(tvCheckTitle, "检测中 25% …");

        SafeCalls.setText(tvDownloadLabel, "下载网速（Mbps）：");
        SafeCalls.setText(tvDownloadSpeed, downloadSpeed);
        SafeCalls.setVisibility(ivDownloadRing, View.GONE);
    }

    /**
     *上传网速完成
     * @param upLoadSpeed 上传网速（Mbps）
     */
    private void onUploadSpeedChecked(String upLoadSpeed) {
        // Second stage done: the title shows 50% and the upload figure replaces its ring.
        if (PatchProxy.proxyWithArg(upLoadSpeed, this, 1071).intercepted) {
            return;
        }
        uploadAnimator.cancel();
        SafeCalls.setText(tvCheckTitle, "检测中 50% …");
        SafeCalls.setText(tvUploadLabel, "上传网速（Mbps）：");
        SafeCalls.setText(tvUploadSpeed, upLoadSpeed);
        SafeCalls.setVisibility(ivUploadRing, View.GONE);
    }

    /**
     * ping网速完成
     * @param pingSpeed ping耗时（ms）
     */
    private void onPingChecked(String pingSpeed) {
        // Third stage done: the title shows 75% and the ping time replaces its ring.
        if (PatchProxy.proxyWithArg(pingSpeed, this, 1073).intercepted) {
            return;
        }
        pingAnimator.cancel();
        SafeCalls.setText(tvCheckTitle, "检测中 75% …");
        SafeCalls.setText(tvPingLabel, "PING（ms）：");
        SafeCalls.setText(tvPing, pingSpeed);
        SafeCalls.setVisibility(ivPingRing, View.GONE);
    }

    /**
     *信号强度完成
     * @param signal 信号强度（dBm）
     */
    private void onSignalChecked(final String signal) {
        // Final stage: stops the remaining rings, shows the green finished ring, the signal value
        // and the bandwidth sentence, and shows the retry link again. isChecking is cleared, so
        // the back button no longer asks.
        if (PatchProxy.proxyWithArg(signal, this, 1075).intercepted) {
            return;
        }
        signalAnimator.cancel();
        outerRingAnimator.cancel();
        // Cancelling leaves the ring at whatever angle it reached, so it is turned back to upright
        // before the finish image is shown.
        ivOuterRing.setRotation(0);
        ivOuterRing.setBackgroundResource(R.drawable.ic_green_finish);
        SafeCalls.setText(tvCheckTitle, "检测完成");
        SafeCalls.setText(tvCheckTip, "您可以将以下结果拍照发给我们，我们会尽快为您诊断");
        SafeCalls.setText(tvSignalLabel, "信号强度（dBm）：");
        // bandwidth was written by the download stage of this same run, which always completes
        // before this stage.
        SafeCalls.setText(tvBandwidth, SafeCalls.format("当前网络环境相当于%s兆宽带", bandwidth));
        SafeCalls.setText(tvSignal, signal);

        tvBandwidth.setVisibility(View.VISIBLE);
        SafeCalls.setVisibility(ivSignalRing, View.GONE);
        tvRetry.setVisibility(View.VISIBLE);

        // 标记检测结束
        isChecking = false;
    }

    /**
     * 上行带宽测试，上传下载得到的测试图片
     */
    private void checkUploadSpeed(final byte[] byteArray) {
        if (PatchProxy.proxyWithArg(byteArray, this, 1077).intercepted) {
            return;
        }
        // A fresh start time for this stage. The lambda captures it together with byteArray for
        // the completion callback.
        long startTime = SystemClock.elapsedRealtime();

        HashMap<String, String> params = new HashMap<>();
        // These parameters go into the signature request URL built by RequestUtil.
        SafeCalls.put(params, "scene_id", "mdkd");

        GalerieService.getInstance().asyncUpload(UploadTask.UploadTaskBuilder.create()
                .setListener(new SignatureProvider() {
                    @Override
                    public String getSignatureUrl() {
                        // The upload service fetches its signature from this app endpoint, using
                        // the app's default request headers.
                        return RequestUtil.buildUrl("/general_auth/get_signature", params);
                    }

                    @Override
                    public Map<String, String> getHeaders() {
                        return RequestUtil.defaultHeaders();
                    }


                })
                .setData(byteArray)
                .setAppId(AppSession.getInstance().getConfig().getAccessToken())
                .setUploadUrl(UPLOAD_BUCKET)
                .setToken("image/png")
                .setSource(new FileUploadListener() {
                    @Override
                    public void onFileStart(UploadTask request) {
                        Logger.i(TAG, "upload onStart");
                    }

                    @Override
                    public void onFileProgress(long current, long total, UploadTask request) {

                    }

                    @Override
                    public void onFileFailure(int biz_code, String message, UploadTask request, ImageUploadResponse response) {
                        // In this code this callback handles both outcomes: a response carrying a
                        // non-empty URL is treated as a successful upload, and anything else is a
                        // failure.
                        Logger.i(TAG, "upload onFinish " + response);
                        if (isFinishing()) {
                            return;
                        }

                        if (response != null && !TextUtils.isEmpty(response.getUrl())) {
                            long useTime = SystemClock.elapsedRealtime() - startTime;
                            // The formula matches the download stage with the same byte count, so
                            // the two figures compare directly. For example, 512000 bytes in 2000
                            // ms gives 2.0.
                            float speed = ((byteArray.length * 1.0f) / 1024) / useTime * 8;
                            DecimalFormat df = new DecimalFormat("0.0");
                            String result = df.format(speed);
                            Logger.i(TAG, "upLoadSpeed size: "+byteArray.length + " cost: "+useTime+" ;result: "+ result);
                            UiThreadHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (isFinishing()) {
                                        return;
                                    }
                                    onUploadSpeedChecked(result);
                                    checkPing();
                                }
                            });


                        } else {
                            // Failure handling must touch views, so it is posted to the UI thread
                            // like the success path.
                            UiThreadHelper.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    onCheckFailed();
                                }

                            });

                        }
                    }
                })
                .build());
    }

    /**
     * 测试ping网速
     * */
    private void checkPing() {
        if (PatchProxy.proxy(this, 1078).intercepted) {
            return;
        }
        // Nanosecond timing is used because a round trip to an empty endpoint can take only a few
        // milliseconds.
        long startTime = SystemClock.elapsedRealtimeNanos();
        // The request posts no body to an endpoint whose response is ignored, so only the
        // round-trip time matters.
        RequestUtil.post("/api/orion/basic/aio/empty", null, new StationCallback() {

            @Override
            public void onFailure(int errorCode, String msg) {
                // A failed request ends the whole check, and the base callback's own failure
                // handling still runs afterwards.
                onCheckFailed();
                super.onFailure(errorCode, msg);
            }

            @Override
            public void onSuccess(int errorCode, Object object) {
                onPingSuccess(errorCode, (String) object);
            }

            public void onPingSuccess(int errorCode, String response) {
                if (isFinishing()) {
                    return;
                }
                // Nanoseconds are divided by 1,000,000 to get milliseconds and formatted to three
                // decimals. For example, 12,345,678 ns gives "12.346".
                float useTime = (SystemClock.elapsedRealtimeNanos() - startTime)/1000000f;
                DecimalFormat df = new DecimalFormat("0.000");
                String result = df.format(useTime);
                Logger.i(TAG, "pingSpeed : " + result);
                onPingChecked(String.valueOf(result));
                //信号强度
                checkSignalStrength();

            }
        });
    }

    /**
     * 获取信号强度
     */
    private void checkSignalStrength() {
        if (PatchProxy.proxy(this, 1079).intercepted) {
            return;
        }
        // Logged for diagnosis only; the branch below relies on separate connectivity and Wi-Fi
        // checks.
        Logger.i(TAG, "getNetType: " + NetworkUtils.getNetType(getActivityContext()));
        // Without any connection there is no signal to read, so the check fails here.
        if (!NetworkUtils.isNetworkConnected(getActivityContext())) {
            onCheckFailed();
        } else {
            if (NetworkUtils.isWifi(getActivityContext())) {
                //wifi 判断
                WifiInfo info = SensitiveApiGuard.getConnectionInfo((WifiManager)
                        SafeCalls.getSystemService(getApplicationContext(),"wifi"));
                if (info != null) {
                    onSignalChecked(String.valueOf(SensitiveApiGuard.getRssi(info)));
                }

            } else {
                //流量
                final TelephonyManager telephonyManager =
                        (TelephonyManager) SafeCalls.getSystemService(getApplicationContext(),"phone");

                if (telephonyManager != null) {
                    // On mobile data the strength only arrives asynchronously, so a listener is
                    // registered and waited on.
                    PhoneStateListener phoneStateListener = new PhoneStateListener() {
                        @Override
                        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
                            super.onSignalStrengthsChanged(signalStrength);

                            if (telephonyManager != null) {
                                // The listener removes itself on its first callback, so the final
                                // stage runs only once per check.
                                SensitiveApiGuard.listenPhoneState(telephonyManager, this, PhoneStateListener.LISTEN_NONE);
                            }
                            if (isFinishing()) {
                                return;
                            }
                            int asu = signalStrength.getGsmSignalStrength();
                            //dbm = -113dBm + 2 ∗ asu
                            int dbm = -113 + 2 * asu;
                            // Only negative results are shown. A non-negative value (GSM
                            // strength unknown) still completes the check, with the signal left
                            // empty, since the listener is already removed.
                            if (dbm < 0) {
                                onSignalChecked(String.valueOf(dbm));
                            } else {
                                onSignalChecked("");
                            }
                            Logger.i(TAG, "Current mobileNetworkSignal："+dbm+" dBm");

                        }
                    };
                    // Registration starts signal-strength callbacks, which the listener above then
                    // handles.
                    SensitiveApiGuard.listenPhoneState(telephonyManager, phoneStateListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);

                }
            }
        }
    }
}
