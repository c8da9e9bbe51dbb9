/*
 * Collects goods inspection photos for one task and submits their URLs. handleIntent reads task_id
 * and a nested params object (limitCount, isInspectWarn, imgUrls) that initViews and
 * beforeContentLoad then use, so it has to run before them. Photos come from the custom camera,
 * the system camera or the album through onActivityResult; each is uploaded first, and only on
 * success is the resulting ImageItem appended to imageList, which the grid adapter mirrors. The
 * submit button is enabled while imageList holds at least limitCount items, and onDestroy reports
 * the camera timing and outcome gathered in cameraState.
 */
package com.valdanor.station.send;

import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.ImageItem;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.entity.StationBaseHttpEntity;
import com.valdanor.station.functional.AppSetup;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.send.a.PhotoGridAdapter;
import com.valdanor.station.send.entity.UnpackRemindEntity;
import com.valdanor.station.send.report.SendReporter;
import com.valdanor.station.send.report.TakePhotoInfo;
import com.valdanor.station.send.signUploader.ImageSignUploader;
import com.valdanor.station.send.signUploader.ImageUploader;
import com.valdanor.station.send.signUploader.PhotoPicker;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.station.util.PmmReportUtil;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnpackCheckActivity extends BaseStationActivity {

    private static final String TAG = "UnpackCheckActivity";

    /**
     * Cap on photos, checked before picking and before adding an uploaded batch; remote imgUrls
     * entries are not checked against it.
     */
    private static final int MAX_COUNT = 6;

    /**
     * Threshold at which the upload count tip is shown; the tip text itself names 3 and 6
     * literally.
     */
    private static final int DEFAULT_COUNT = 3;

    /**
     * Request codes matched in onActivityResult to tell system camera, album and custom camera
     * results apart.
     */
    private static final int REQUEST_CAMERA = 10002;

    private static final int REQUEST_ALBUM = 10003;

    private static final int REQUEST_CUSTOM_CAMERA = 20004;

    /**
     * Values for inspectWarn; only INSPECT_WARN shows the remind banner and dialog.
     */
    private static final int NORMAL_REMIND = 0;

    private static final int INSPECT_WARN = 1;

    private RecyclerView recyclerView;

    private PhotoGridAdapter adapter;

    private TextView submitButton;

    private ImageView guideImage;

    private TextView countTip;

    /**
     * Images shown in the grid and submitted: remote imgUrls entries plus each photo whose upload
     * succeeded.
     */
    private List<ImageItem> imageList = new ArrayList<>();

    /**
     * Set by the system chooser callback and uploaded when REQUEST_CAMERA returns RESULT_OK.
     */
    private String cameraPath;

    /**
     * Filled from the _data column by the album URI resolvers before REQUEST_ALBUM uploads it.
     */
    private String albumPath;

    /**
     * Accumulates camera metrics over the activity's life and is reported once in onDestroy.
     */
    private TakePhotoInfo cameraState = new TakePhotoInfo();

    private TextView remindView;

    /**
     * Nested params object from the intent; it becomes null when the intent JSON has no params
     * object.
     */
    JSONObject params = new JSONObject();

    /**
     * Minimum photo count that enables submit; stays 1 unless the intent provides limitCount.
     */
    int limitCount = 1;

    // 是否展示核验提醒
    int inspectWarn = NORMAL_REMIND;

    String taskId;

    // 初始化，配置页面
    @Override
    public void initViews() {
        // Three-column grid; the adapter's add callback opens the picker and its delete callback
        // removes the image at that position.
        recyclerView = (RecyclerView) findViewById(R.id.station_image_recycler_view);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        adapter = new PhotoGridAdapter(this::onAddClick, position -> removeImage((int) position));
        recyclerView.setAdapter(adapter);
        View backView = findViewById(R.id.station_back);
        backView.setOnClickListener(this::onCloseClick);
        submitButton = (TextView) findViewById(R.id.station_submit);
        submitButton.setOnClickListener(this::onSubmitClick);
        // Starts disabled until updateSubmitState finds enough images.
        submitButton.setEnabled(false);
        guideImage = (ImageView) findViewById(R.id.station_guide_image);
        countTip = (TextView) findViewById(R.id.station_upload_count_tip);
        // Sets the count tip from limitCount and loads the guide picture; this call and
        // loadRemoteImages both read state set by handleIntent.
        hideFloatingWindow();
        loadRemoteImages();
        remindView = (TextView) findViewById(R.id.station_remind_tip);
    }

    /**
     * Shows the remind banner and a dialog only when inspectWarn is INSPECT_WARN, otherwise hides
     * the banner; it relies on remindView already being assigned in initViews.
     */
    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();

        if(inspectWarn == INSPECT_WARN) {
            remindView.setVisibility(View.VISIBLE);
            String jsonData = "{\"remind_top\":\"若货物有绑带、塑封膜、封签等原厂包装，请不要拆开，避免影响二次销售\",\"remind_dialog_title\":\"核验提醒\",\"remind_dialog_content\":\"若货物有绑带、塑封膜、封签等原厂包装，请不要拆开，避免影响二次销售\",\"remind_dialog_btn\":\"我知道了\"}";
            // Remote configuration may replace the built-in remind JSON; the literal above is only
            // the fallback.
            String defaultRemindJson = Configuration.getInstance().getConfiguration("unpack.remind", jsonData);
            UnpackRemindEntity unpackRemindEntity = JSONFormatUtils.fromJson(defaultRemindJson, UnpackRemindEntity.class);
            // When parsing gives null, the banner stays visible without new text and no dialog is
            // shown.
            if(unpackRemindEntity != null) {
                NullSafeOps.safeSetText(remindView, unpackRemindEntity.remindTop);
                StandardNormalDialog standardNormalDialog = new StandardNormalDialog();
                standardNormalDialog.setContentWithSplit(unpackRemindEntity.remindDialogTitle,
                        unpackRemindEntity.remindDialogContent,
                        unpackRemindEntity.remindDialogBtn, "", true);
                // When this AB switch is on, the dialog also gets a close icon.
                if (AbTest.isTrue("ab_close_view_v2_apply_51400", true)) {
                    standardNormalDialog.enableCloseIcon();
                }
                standardNormalDialog.show(getSupportFragmentManager(), "");
            }
        } else {
            remindView.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleIntent(Intent intent) {
        // Reads task_id and the params extra, a JSON object whose params member carries limitCount
        // and isInspectWarn; keys that are absent leave the field defaults in place.
        super.handleIntent(intent);
        if (intent == null) {
            return;
        }
        taskId = intent.getStringExtra("task_id");
        String param = intent.getStringExtra("params");
        try {
            JSONObject totalParams = new JSONObject(param);
            // optJSONObject returns null when params is absent or not an object, leaving params
            // null, which loadRemoteImages then skips.
            params = totalParams.optJSONObject("params");
            if (params != null) {
                if (params.has("limitCount")) {
                    limitCount = params.optInt("limitCount");
                }
                if (params.has("isInspectWarn")) {
                    inspectWarn = params.optInt("isInspectWarn");
                }
            }
        } catch (JSONException e) {
            // On malformed JSON, params keeps its initial empty object and limitCount and
            // inspectWarn keep their defaults.
            PLog.e(TAG, "params error, e: " + Log.getStackTraceString(e));
        }
        PLog.i(TAG, "taskId:" + taskId + ", params: " + param);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_unpack_check_slide;
    }

    /**
     * Starts the photo timer at creation so onDestroy can compute the time spent on the page; it
     * also sends the unpack_check error report.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppSetup.init();
        dispatchAppBackground();
        cameraState.photoStartTime =  SystemClock.elapsedRealtime();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The three pick flows are handled only on RESULT_OK, and every path uploads before
        // anything is added to imageList.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CAMERA:
                    if (!TextUtils.isEmpty(cameraPath)) {
                        uploadImage(cameraPath);
                    }
                    break;

                case REQUEST_ALBUM:
                    // From KitKat on, the picker may return document URIs that need a lookup per
                    // authority; older versions query the URI directly.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        resolveDocumentUri(data);
                    } else {
                        resolveLegacyPath(data);
                    }

                    // Uploads only when a file path is present.
                    if (!TextUtils.isEmpty(albumPath)) {
                        uploadImage(albumPath);
                    }
                    break;

                case REQUEST_CUSTOM_CAMERA:
                    // Returning here also skips the camera-state block below, which needs data
                    // anyway.
                    if (data == null) {
                        return;
                    }
                    ArrayList<String> photos = data.getStringArrayListExtra("photo_list");
                    if (photos != null && NullSafeOps.safeArrayListSize(photos) > 0) {
                        uploadMultiImages(photos);
                    }
                    break;
            }
        }
        // Runs for any result code, so a cancelled custom camera still records the all-black flag
        // and the open error; any code other than -1 marks the camera open as failed.
        if (requestCode == REQUEST_CUSTOM_CAMERA && data != null) {
            cameraState.isBlack = data.getBooleanExtra("is_all_bitmap_black", false);
            cameraState.openFailCode = data.getIntExtra("open_camera_error_code", -1);
            if (cameraState.openFailCode != -1) {
                cameraState.isOpenCameraSuccess = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Reports the final photo count and time on page in seconds, e.g. a start of 1000 ms and
        // an end of 5500 ms give 4500 ms and a costTime of 4.5.
        cameraState.photoCount = NullSafeOps.safeListSize(imageList);
        cameraState.photoEndTime = SystemClock.elapsedRealtime();
        float costTimeTmp = cameraState.photoEndTime - cameraState.photoStartTime;
        cameraState.costTime = (float) (1.0f * costTimeTmp / 1000);
        SendReporter.reportTakePhoto(cameraState);
    }

    private void dispatchAppBackground() {
        // Sends an error report named unpack_check each time the activity is created.
        PmmReportUtil.reportError("unpack_check", "illegal page", -1);
    }

    // 显示上传数量提示并加载核验示例图
    private void hideFloatingWindow() {
        // The tip appears only when limitCount is 3 or more, and its text stays fixed whatever the
        // count; the span covers characters 3 to 6, 至少3张.
        if (limitCount >= DEFAULT_COUNT) {
            String tip = "请上传至少3张核验照片（最多上传6张）";
            SpannableStringBuilder mSpannableStringBuilder = new SpannableStringBuilder(tip);
            ForegroundColorSpan colorSpanAdd = new ForegroundColorSpan(SafeCalls.parseColorSafely(""));
            mSpannableStringBuilder.setSpan(colorSpanAdd, 3, 7, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            NullSafeOps.safeSetText(countTip, mSpannableStringBuilder);
        } else {
            // Below the threshold the tip is cleared.
            NullSafeOps.safeSetText(countTip, "");
        }

        // The guide picture URL comes from remote configuration.
        String imagePath = Configuration.getInstance().getConfiguration("station_send.unpack_check_pic", "");
        GlideUtils.with(this).load(imagePath).into(guideImage);
    }

    // 获取远程参数中返回的图片 url
    private void loadRemoteImages() {
        // Called from initViews, so imgUrls has to be in params already, put there by
        // handleIntent.
        if (params == null || !params.has("imgUrls")) {
            PLog.i(TAG, "no remote data");
            return;
        }
        try {
            JSONArray urlArray = params.optJSONArray("imgUrls");
            if (urlArray != null) {
                for (int i = 0; i < urlArray.length(); i++) {
                    // Each remote URL becomes an ImageItem with only its url set; it counts toward
                    // limitCount and is submitted like an uploaded photo.
                    ImageItem item = new ImageItem("");
                    item.setUrl(urlArray.getString(i));
                    imageList.add(item);
                }
            }
            adapter.setImages(imageList);

            updateSubmitState();
        } catch (JSONException e) {
            // A bad entry stops the loop; items added before it stay in imageList, but the adapter
            // and submit state are not refreshed.
            PLog.e(TAG, Log.getStackTraceString(e));
        }
    }

    // 更新提交按钮的可用状态
    private void updateSubmitState() {
        // Enabled exactly when the count reaches limitCount, e.g. 2 of 3 is disabled and 3 of 3 is
        // enabled; a limitCount of 0 or less enables it even with no images.
        if (NullSafeOps.safeListSize(imageList) >= limitCount) {
            submitButton.setEnabled(true);
        } else {
            submitButton.setEnabled(false);
        }
    }

    // 提交数据到服务器
    private void submitInspect() {
        // Shows a blocking progress mask that the error paths hide; on success the activity
        // finishes instead.
        showMessageWithFlag("", true, ProgressStyle.MESSAGE.label);

        // Collects the url of every image in display order, remote and uploaded alike.
        final List<String> urlList = ConsumerUtil.CollectionOptional.wrap(imageList).map2(ImageItem::getUrl).toList();

        HashMap<String, String> paramMap = new HashMap<>();
        NullSafeOps.safeHashMapPut(paramMap, "task_id", taskId);
        NullSafeOps.safeHashMapPut(paramMap, "goods_photo_list", urlList);
        PLog.i(TAG, "request list=%s", urlList.toString());
        RequestUtil.postForm("/api/logistics_roubaix/task/inspect/goods", null, paramMap, new JsonCallback<StationBaseHttpEntity>() {
            @Override
            public void onSuccess(int i, StationBaseHttpEntity entity) {
                // The request can succeed at the transport level yet carry success false, which
                // keeps the page open and shows the server's errorMsg.
                if (entity.success) {
                    ToastUtil.showInActivity(UnpackCheckActivity.this, "");
                    finish();
                } else {
                    hideMask();
                    ToastUtil.showInActivity(UnpackCheckActivity.this, entity.errorMsg);
                }
            }

            @Override
            public void onFailure(int status, String message) {
                hideMask();
                ToastUtil.showInActivity(UnpackCheckActivity.this, message);
            }
        });
    }

    // 点击添加按钮时拉起拍照或者从相册选取
    private void pickImage() {
        // Refuses once MAX_COUNT images exist. After that it checks storage, then camera
        // permission; each successful grant re-enters pickImage so the next check runs, and a
        // refusal only logs.
        if (NullSafeOps.safeListSize(imageList) >= MAX_COUNT) {
            ToastUtil.showForActivity(this, "最多上传" + MAX_COUNT + "张图片");
            return;
        }

        if (!PermissionUtils.hasStationPermissions(true)) {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                    pickImage();
                }
            }, true, true);
            return;
        }

        if (!PermissionUtils.hasCameraPermission()) {
            PermissionUtils.requestStationPermissions(new PermissionManager.CallBack() {
                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                    pickImage();
                }
            }, true, "android.permission.CAMERA");
            return;
        }

        // The AB switch chooses either the custom multi-shot camera, which is told how many slots
        // remain (6 minus 4 leaves 2), or the system chooser, which reports a camera path;
        // isContinue records which flow was used.
        if (AbTest.isTrue("ab_support_custom_camera_31200", true)) {
            cameraState.isContinue = true;
            PhotoUtils.showCustomCameraChooser(this, MAX_COUNT - NullSafeOps.safeListSize(imageList));
        } else {
            cameraState.isContinue = false;
            PhotoPicker.showChooser(this, this::setCameraPath);
        }
    }

    // 删除图片
    private void removeImage(int position) {
        // Out-of-range positions are ignored, but the submit state is refreshed either way.
        if (position >= 0 && position < NullSafeOps.safeListSize(imageList)) {
            imageList.remove(position);
            adapter.setImages(imageList);
        }

        updateSubmitState();
    }

    private void uploadMultiImages(ArrayList<String> pathList) {
        PLog.i(TAG, "uploadMulti thread name:" + Thread.currentThread().getName() + "， urls: " + pathList);

        // Rejects the whole batch when it would exceed MAX_COUNT, e.g. 4 existing plus 3 new make
        // 7, so nothing is uploaded.
        if (NullSafeOps.safeListSize(imageList) + NullSafeOps.safeArrayListSize(pathList) > MAX_COUNT) {
            ToastUtil.showForActivity(this, SafeCalls.formatSafely("最多上传%d张图片", MAX_COUNT));
            return;
        }

        showMessageWithFlag("", true, ProgressStyle.MESSAGE.label);
        ImageSignUploader imageSignUploader = new ImageSignUploader();
        // Uploaded items arrive as a raw List and are later added to imageList as ImageItem
        // entries.
        imageSignUploader.uploadGoodsPhotos(pathList, (result, urls) -> onUploadMultiResult(result, (List) urls));
    }

    private void uploadImage(String path) {
        PLog.i(TAG, "thread name:" + Thread.currentThread().getName());

        showMessageWithFlag("", true, ProgressStyle.MESSAGE.label);
        // The item is added only after the upload reports success through onUploadResult.
        ImageUploader.uploadGoodsPhoto(path, (result, item) -> onUploadResult(result, (ImageItem) item));
    }

    private void onUploadMultiSuccess(List<ImageItem> items) {
        PLog.i(TAG, "onUploadMultiSuccess, size: " + NullSafeOps.safeListSize(imageList));
        imageList.addAll(items);
        adapter.setImages(imageList);

        updateSubmitState();
    }

    private void onUploadSuccess(ImageItem item) {
        PLog.i(TAG, "onUploadSuccess, size: " + NullSafeOps.safeListSize(imageList));
        imageList.add(item);
        adapter.setImages(imageList);

        updateSubmitState();
    }

    private void resolveDocumentUri(Intent data) {
        // Maps a picked URI to a file path in albumPath by authority: media documents query the
        // images table, download documents query the public downloads table, and plain content
        // URIs are queried directly.
        Uri uri = data.getData();
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            if (uri != null && NullSafeOps.safeStringEquals("com.android.providers.media.documents", uri.getAuthority())) {
                // Takes the part after the colon of the document id, e.g. 42 from image:42, and
                // passes it as the query's selection.
                String id = "" + NullSafeOps.safeStringSplit(docId, ":")[1];
                albumPath = queryDataPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            } else if (uri != null && NullSafeOps.safeStringEquals("com.android.providers.downloads.documents", uri.getAuthority())) {
                try {
                    // Download ids are expected to be numeric; a non-numeric id throws
                    // NumberFormatException, and the code then queries the original URI.
                    Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), UnboxGuard.unboxLong(Long.valueOf(docId)));
                    albumPath = queryDataPath(contentUri, null);
                } catch (NumberFormatException e) {
                    albumPath = queryDataPath(uri, null);
                }
            }
        } else if (uri != null && NullSafeOps.safeStringEquals("content", uri.getScheme())) {
            albumPath = queryDataPath(uri, null);
        }
    }

    private String queryDataPath(Uri uri, String selection) {
        // Returns the _data column of the first row, or null when the cursor is null, is empty or
        // lacks that column; the cursor is closed after it is read.
        String path = null;
        Cursor cursor;
        cursor = getContentResolver().query(uri, null, selection, null, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                int columnIndex = cursor.getColumnIndex("_data");
                if (columnIndex != -1) {
                    path = cursor.getString(columnIndex);
                }
            }
            cursor.close();
        }
        return path;
    }

    private void resolveLegacyPath(Intent data) {
        Uri uri = data.getData();
        albumPath = queryDataPath(uri, null);
    }

    private void onUploadResult(boolean success, ImageItem item) {
        // Posts the result to the UI thread so the mask, toast and list changes run there,
        // whichever thread the uploader calls back on.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool,"",()->{
            handleUploadResult(success,item);
        });
    }

    private void handleUploadResult(boolean success,ImageItem item){
        hideMask();
        if (!success) {
            // On failure nothing is added, so the submit state stays as it was.
            ToastUtil.showInActivity(UnpackCheckActivity.this, "");
        } else {
            onUploadSuccess(item);
        }
    }

    private void onUploadMultiResult(boolean success, List urlList) {
        // Like onUploadResult, it moves the batch result onto the UI thread before anything
        // touches views or imageList.
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool,"",()->{
            handleUploadMultiResult(success,urlList);
        });

    }

    private void handleUploadMultiResult(boolean success,List urlList){
        hideMask();
        if (!success) {
            ToastUtil.showInActivity(UnpackCheckActivity.this, "");
        } else {
            onUploadMultiSuccess(urlList);
        }
    }

    private void setCameraPath(String path) {
        // Chooser callback; the stored path is uploaded when REQUEST_CAMERA returns RESULT_OK.
        cameraPath = path;
    }

    private void onSubmitClick(View view) {
        submitInspect();
    }

    private void onCloseClick(View view) {
        finish();
    }

    private void onAddClick(String url) {
        // The clicked url argument is ignored, so any add click opens the picker.
        pickImage();
    }

}
