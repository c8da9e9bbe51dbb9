/*
 * Runs one queued re-upload task on an IO thread: it checks the task, parses its JSON, uploads the
 * image file, then records the returned URL with the server. A task is logged and dropped when it
 * is null, its type isn't 1, it belongs to another user, its JSON doesn't parse, or path or name
 * is empty. After the upload result comes back, the local file is deleted on a separate task. On
 * success the URL and name are posted to the save endpoint, and outcomes are reported as 1, 3 or 5
 * unless the task is manual or marked no_permission. One ImageUploader2 is reused for every task,
 * with its tag and scene set right before each upload.
 */
package com.valdanor.station.biztools.image;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.app.session.AppSession;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.biztools.reupload.ReUploadExecutor;
import com.valdanor.station.biztools.reupload.ReUploadItem;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.network.RequestUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ReUploadObserver implements ReUploadExecutor {
    private ImageUploader2 uploader;

    public ReUploadObserver() {
        this.uploader = new ImageUploader2(true);
    }

    @Override
    public void excute(ReUploadItem task) {
        // All checks run inside the background job, so even a null task is only detected there.
        ThreadPool.getInstance().ioTask(ThreadBiz.Image, "PopReUploadObserver#execute", new Runnable() {
            @Override
            public void run() {
                if (task == null) {
                    Logger.i("PopReUploadObserver", "data is null");
                    return;
                }
                //数据类型判断
                if (task.type != 1) {
                    Logger.i("PopReUploadObserver", "type is not legal, type:" + task.type);
                    return;
                }
                //用户信息校验是否为当前用户的数据
                if (!TextUtils.equals(task.uid, AppSession.getInstance().getUserInfo().getUid())) {
                    Logger.i("PopReUploadObserver", "uid is not legal, task uid:" + task.uid + ", current uid:" + AppSession.getInstance().getUserInfo().getUid());
                    return;
                }
                //解析任务json
                JSONObject object = null;
                // A parse error leaves object null, which the next check handles.
                try {
                    object = new JSONObject(task.json);
                } catch (JSONException e) {
                    Logger.e("PopReUploadObserver", e);
                }
                if (object == null) {
                    Logger.i("PopReUploadObserver", "object is null");
                    return;
                }
                Logger.i("PopReUploadObserver", "json:" + task.json);
                //获取任务信息
                String path = object.optString("path");
                String name = object.optString("name");
                String code = object.optString("code");
                String id = object.optString("id");
                String scene = object.optString("scene");
                boolean manual = object.optBoolean("manual");
                boolean noPermission = object.optBoolean("no_permission");
                Logger.i("PopReUploadObserver", "path:" + path + ", name:" + name + ", code:" + code + ", id:" + id + ", manual:" + manual);
                if (TextUtils.isEmpty(path) || TextUtils.isEmpty(name)) {
                    Logger.i("PopReUploadObserver", "json illegal");
                    return;
                }
                // code becomes the upload tag, with id used when code is empty.
                uploader.setTag(TextUtils.isEmpty(code) ? id : code);
                uploader.setScene(7);
                uploader.uploadPathAsync(path, new Callback() {
                    private void deleteLocalFile(String path) {
                        ImageFileManager.deletePath(path);
                    }

                    public void handleUploadResult(String val) {
                        // The local file is deleted for every result, including a failed upload.
                        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "PopReUploadObserver#upload", () -> deleteLocalFile(path));
                        // An empty result means the upload failed.
                        if (!TextUtils.isEmpty(val)) {
                            HashMap<String, String> map = new HashMap<>();
                            NullSafeOps.safeHashMapPut(map, "image_name", name);
                            NullSafeOps.safeHashMapPut(map, "image_url", val);
                            Logger.i("PopReUploadObserver", "上传成功 path=%s", val);
                            RequestUtil.postForm("/api/orion/op/image/save/aio", null, map, new JsonCallback<StationBaseHttpEntity>() {

                                @Override
                                public void onSuccess(int responseCode, StationBaseHttpEntity response) {
                                    super.onSuccess(responseCode, response);
                                    Logger.i("PopReUploadObserver", "save/aio code:" + responseCode + ", response:" + (response != null ? response.success : ""));
                                    // Reports 1 when the save call returns success and 5 when it
                                    // doesn't; manual or no-permission tasks report nothing.
                                    if (!manual && !noPermission) {
                                        if (response != null && response.success) {
                                            UploadReporter.reportUploadResult("1", code, scene, id);
                                        } else {
                                            UploadReporter.reportUploadResult("5", code, scene, id);
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(int errorCode, String errorMsg) {
                                    super.onFailure(errorCode, errorMsg);
                                    Logger.i("PopReUploadObserver", "save/aio errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                                    // A failed save request also reports 5, the same as an
                                    // unsuccessful response.
                                    if (!manual && !noPermission) {
                                        UploadReporter.reportUploadResult("5", code, scene, id);
                                    }
                                }
                            });
                        } else {
                            Logger.i("PopReUploadObserver", "上传失败");
                            // 3 marks a failed upload, as opposed to 5 for a failed save.
                            if (!manual && !noPermission) {
                                UploadReporter.reportUploadResult("3", code, scene, id);
                            }
                        }
                    }

                    @Override
                    public void onCallback(Object obj) {
                        handleUploadResult((String) obj);
                    }
                });
            }
        });
    }
}
