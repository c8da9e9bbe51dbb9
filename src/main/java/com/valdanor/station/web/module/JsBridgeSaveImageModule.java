/*
 * Saves an image sent by the web page as a comma-separated header and Base64 payload. saveImage
 * parses the JSON on an IO thread and checks storage permission, requesting it when missing; load
 * then decodes the payload into a new temp file, asks the media scanner to index it, shows a toast
 * on the UI thread and replies true. Every failure path replies false, and setContext must run
 * first because the toast uses the context's activity.
 */
package com.valdanor.station.web.module;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.TempFileUtils;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.web.JsApiCallback;
import com.valdanor.station.web.JsApiContext;
import com.valdanor.station.web.JsApiModule;
import com.valdanor.station.web.annotation.JsInterface;
import com.valdanor.toast.ToastUtil;

import java.io.File;

import org.json.JSONObject;

/**
 * 保存图片
 *
 */
public class JsBridgeSaveImageModule implements JsApiModule {

    JsApiContext jsApiContext;
    public static final String TAG = "Module_saveImage";


    /**
     * Every reply uses code 0 with empty message and data strings; only the boolean changes.
     */
    private void jsCallback(JsApiCallback callback, boolean result) {
        callback.onResult(new JsApiReponse<>(result, 0, "", ""));
    }


    private void load(String imgStr, JsApiCallback callback) {
        // For input shaped like "<header>,<payload>" the split yields two parts; without a comma
        // there is no payload, so false is returned at once.
        String[] strs = NullSafeOps.safeStringSplit(imgStr, ",");
        if (strs.length < 2) {
            jsCallback(callback, false);
            return;
        }
        // Only the second segment is decoded, so any text after a further comma is dropped.
        byte[] bytes = Base64.decode(strs[1], Base64.DEFAULT);
        String tempPath = TempFileUtils.createImagePath();
        boolean writeSuccess = ImageUtils.writeBytesToFile(tempPath, bytes);
        if (writeSuccess) {
            // The scan broadcast makes the new file visible to gallery apps.
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(tempPath)));
            IntentSender.sendBroadcastSafe(NewBaseApplication.getContext(), intent, "com.valdanor.station.web.module.JsBridgeSaveImageModule", "load");

            // load runs on the IO task or from the permission callback, so the toast is posted to
            // the UI thread rather than shown directly.
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "FaceAntiModel#load", () -> {
                ToastUtil.showInActivity(jsApiContext.activity, "已保存到系统相册");
            });
            jsCallback(callback, true);
        } else {
            jsCallback(callback, false);
        }
    }

    @JsInterface
    public void saveImage(String jsonStr, JsApiCallback callback) {
        PLog.i(TAG, jsonStr + "");
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "JsBridgeSaveImageModule#saveImage", new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject jsonObject = new JSONObject(jsonStr);
                    String imgStr = jsonObject.optString("data");
                    if (!PermissionUtils.hasStationPermissions(true)) {
                        // Without permission the reply comes later from one of these callbacks,
                        // once the request succeeds or fails.
                        PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                            @Override
                            public void onSuccessCallBack() {
                                load(imgStr,callback);
                            }

                            @Override
                            public void onFailedCallBack() {
                                jsCallback(callback, false);
                            }
                        },true,true);
                    } else {
                        load(imgStr,callback);
                    }
                } catch (Exception e) {
                    // Reached on a JSON parse error or any exception thrown while handling the
                    // request on this thread.
                    Logger.e(TAG, e);
                    jsCallback(callback, false);
                }
            }
        });
    }

    @Override
    public void setContext(JsApiContext apiContext) {
        this.jsApiContext = apiContext;
    }


}
