/*
 * Shows a full-screen, swipeable pager of the watermarked images passed in the launching intent,
 * with a vertical side list of the current image's watermark text lines. initViews reads the
 * "pic_response" and "action_type" extras into picList and wires up the pager. beforeContentLoad
 * then sets the rotate, save and replace handlers on the buttons that initViews found. One
 * rotation field serves the current page and is reset on every page change. A replacement flows
 * from the photo dialog to onActivityResult, then ImageUploader, then uploadImage, then
 * pageAdapter.reloadImage, and finish reports through "imgUpdate" whether any image was replaced.
 */
package com.valdanor.station.rural.foundation.UiComponent.image;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.base.widget.style.LoadingStyle;
import com.valdanor.pinduoduo.drag.DragLayout;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.putils.NewBaseApplication;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.R;
import com.valdanor.station.TempFileUtils;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.image.Callback;
import com.valdanor.station.biztools.image.ImageUploader;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.network.RequestUtil;
import com.valdanor.station.rural.foundation.UiComponent.Detail.WatermarkResponse;
import com.valdanor.station.rural.foundation.UiComponent.RuralGlobalToastUtils;
import com.valdanor.station.rural.foundation.entity.RuralUploadImageEntity;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.util.UriUtil;
import com.valdanor.toast.ToastUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity registers itself as the pager listener in initViews, and only onPageSelected does
 * any work.
 */
public class RuralImageReviewActivity extends BaseStationActivity implements ViewPager.OnPageChangeListener {
    private TextView pageIndexText;
    private TextView totalCountText;
    private View closeButton;
    private View rotateButton;
    private View uploadButton;
    private View downloadButton;
    private RuralScaleViewPager viewPager;
    private ConstraintLayout bottomBar;
    private RecyclerView thumbList;
    private DragLayout dragLayout;

    /**
     * Set only by onPageSelected; it stays 0 for the first page until the user swipes.
     */
    private int currentIndex;
    private PicAdapter thumbAdapter;
    /**
     * Filled once in initViews and handed to PicturePagerAdapter; the button handlers index it
     * with currentIndex.
     */
    List<WatermarkResponse.WatermarkImage> picList;
    private String actionType;
    /**
     * Degrees, always one of 0, 90, 180 or 270, applied as an absolute angle to the current page.
     */
    private int rotation;
    private PicturePagerAdapter pageAdapter;

    /**
     * Stored by the photo dialog callback, then consumed and cleared in onActivityResult.
     */
    private String pendingImagePath;
    private ImageUploader imageLoader;
    /**
     * Becomes true after the first successful replacement and is never reset, so finish reports it
     * for the whole session.
     */
    private boolean imageChanged;
    /**
     * Index of the page that was current when the replacement upload started.
     */
    private int uploadIndex;

    /**
     * The thumbnail adapter is created here so that initViews can attach it before any data
     * arrives.
     */
    public RuralImageReviewActivity() {
        picList = new ArrayList<>();
        thumbAdapter = new PicAdapter();
        rotation = 0;
        imageLoader = new ImageUploader(true);
        imageChanged = false;
    }

    public class PicAdapter extends RecyclerView.Adapter<PicViewHolder> {
        List<String> paths = new ArrayList<>();

        /**
         * A null list is ignored and the previous lines stay. Otherwise the contents are copied,
         * and the caller must notify the adapter, as showPicItem does.
         */
        public void setPaths(List<String> paths) {
            if (paths == null) {
                return;
            }
            this.paths.clear();
            this.paths.addAll(paths);
        }

        @Override
        public int getItemCount() {
            return NullSafeOps.safeListSize(this.paths);
        }

        @NonNull
        @Override
        public PicViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.content_holder, parent, false);
            return new PicViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull PicViewHolder holder, int position) {
            holder.bindPath(NullSafeOps.safeListGet(this.paths, position));
        }
    }

    public class PicViewHolder extends RecyclerView.ViewHolder {
        private final TextView labelView;

        public PicViewHolder(View view) {
            super(view);
            labelView = view.findViewById(R.id.mTvContent);
        }

        /**
         * The value shown is one watermark text line, not a file path.
         */
        public void bindPath(String path) {
            NullSafeOps.safeSetText(labelView, path);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (window != null) {
            window.setFlags(1024, 1024);
        }
    }

    @Override
    public void initViews() {
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // If the bundle or the image list is missing, picList stays empty, and
            // beforeContentLoad then sets no button handlers.
            WatermarkResponse.WatermarkResult watermarkResult = (WatermarkResponse.WatermarkResult) bundle.getSerializable("pic_response");
            if (watermarkResult != null && watermarkResult.imageInfoList != null) {
                picList.addAll(watermarkResult.imageInfoList);
            }
            this.actionType = bundle.getString("action_type");
        }
        uploadButton = findViewById(R.id.button_upload);
        closeButton = findViewById(R.id.button_close);
        viewPager = findViewById(R.id.image_viewpager);
        dragLayout = findViewById(R.id.drag_layout);
        rotateButton = findViewById(R.id.button_rotate);
        downloadButton = findViewById(R.id.button_load);
        totalCountText = findViewById(R.id.cl_total_count);
        pageIndexText = findViewById(R.id.cl_image_index);
        View actionBarView = findViewById(R.id.rl_action_bar);
        bottomBar = findViewById(R.id.cl_action_bar);

        thumbList = findViewById(R.id.rv_right_mask);
        thumbList.setAdapter(thumbAdapter);
        thumbList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL,false));

        // Tapping the top bar acts like back, so it leaves through finish and returns the
        // "imgUpdate" result.
        actionBarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RuralImageReviewActivity.this.onBackPressed();
            }
        });

        pageAdapter = new PicturePagerAdapter(picList, this, 0);
        viewPager.setAdapter(pageAdapter);

        viewPager.setOnPageChangeListener(this);

        // The pager does not call onPageSelected for its first page, so the index starts at "1"
        // here.
        NullSafeOps.safeSetText(pageIndexText, "1");

    }

    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();

        // With no images, the total count and the watermark lines are never filled in, and the
        // buttons do nothing.
        if (NullSafeOps.safeListSize(picList) == 0) {
            return;
        }
        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EventTracker.track("7336915", getPageParams(), null, true);
                // This guard keeps currentIndex inside picList before it is used.
                if (NullSafeOps.safeListSize(picList) > currentIndex) {
                    // rotate the current page in 90 degree steps
                    rotation += 90;
                    // For example, a fourth tap goes from 270 + 90 = 360 to 0, so the angle wraps
                    // back to upright.
                    if (rotation >= 360) {
                        rotation = 0;
                    }
                    // The full angle is passed, not the step, so the adapter redraws the page from
                    // its source at that rotation.
                    pageAdapter.applyCompression(currentIndex, rotation);
                }
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (NullSafeOps.safeListSize(picList) > currentIndex) {
                    // The URL is read before the permission request, so the image saved is the one
                    // on screen at tap time, even if the user swipes during the dialog.
                    String path = NullSafeOps.safeListGet(picList, currentIndex).watermarkUrl;
                    // If permission is denied, the failure callback is empty and nothing is saved.
                    if (!PermissionUtils.hasStationPermissions(true)) {
                        PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                            @Override
                            public void onSuccessCallBack() {
                                loadImage(path);
                            }

                            @Override
                            public void onFailedCallBack() {
                            }
                        }, true, true);
                    } else {
                        loadImage(path);
                    }
                }
            }
        });
        uploadButton.setOnClickListener(new View.OnClickListener() {
            private void setPendingPath(String path) {
                RuralImageReviewActivity.this.pendingImagePath = path;
            }

            @Override
            public void onClick(View v) {
                // The dialog only records the chosen file path; the upload starts later in
                // onActivityResult.
                PhotoUtils.showPhotoDialog(RuralImageReviewActivity.this, path -> setPendingPath(path), null, "7337007", "7337008", getPageParams(), false, true, false, 0);
                EventTracker.track("7336917", getPageParams(), null, true);
            }
        });
        NullSafeOps.safeSetText(totalCountText, "" + NullSafeOps.safeListSize(picList));
        // The first page's watermark lines are shown here because onPageSelected is not called for
        // page 0.
        showPicItem(NullSafeOps.safeListGet(picList, 0));
    }

    private void loadImage(String imageUrl) {
        // Runs on an IO thread because downloadBitmap does blocking network and file work.
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "RuralImageReviewActivity#load", () -> downloadBitmap(imageUrl));
    }

    private void showPicItem(WatermarkResponse.WatermarkImage watermarkImage) {
        if (watermarkImage == null) {
            return;
        }
        // Because setPaths ignores null, a page without content lines keeps showing the previous
        // page's lines.
        thumbAdapter.setPaths(watermarkImage.waterMarkContentList);
        thumbAdapter.notifyDataSetChanged();
    }

    @Override
    public int getLayoutId() {
        return R.layout.rural_activity_review_pic;
    }

    @Override
    public void onPageSelected(int position) {
        // The rotate, save and upload handlers all act on the page stored here.
        this.currentIndex = position;
        if (pageIndexText != null) {
            NullSafeOps.safeSetText(pageIndexText, "" + (position + 1));
        }
        // A page comes back unrotated. For example, if it was left at 180 and the user swipes away
        // and back, the next rotate tap gives 90.
        rotation = 0;
        // Both neighbours are redrawn at 0 degrees, so a page the user left rotated is upright
        // when they return to it.
        pageAdapter.applyCompression(position - 1, 0);
        pageAdapter.applyCompression(position + 1, rotation);

        if (NullSafeOps.safeListSize(picList) == 0) {
            return;
        }

        if (NullSafeOps.safeListSize(picList) > position) {
            showPicItem(NullSafeOps.safeListGet(picList, position));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public String getPageSn() {
        return "110562";
    }

    /**
     * The result is always RESULT_OK, so the caller tells a change apart only by the "imgUpdate"
     * flag.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("imgUpdate", imageChanged);
        setResult(RESULT_OK, intent);
        super.finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        // A cancelled picker leaves pendingImagePath in place for a later result.
        if (resultCode != RESULT_OK) {
            return;
        }
        // This branch uploads the path the photo dialog stored earlier and does not read the
        // returned intent.
        if (requestCode == 10002 && resultCode == RESULT_OK) {
            if (!TextUtils.isEmpty(pendingImagePath)) {
                showMessageWithFlag("加载中", true, LoadingStyle.MESSAGE.label);
                // The page is recorded before the asynchronous upload, so swiping during the
                // upload cannot move the result to another image.
                uploadIndex = currentIndex;
                imageLoader.uploadPath(pendingImagePath, new Callback<String>() {
                    @Override
                    public void onCallback(String cloudId) {
                        // An empty cloud id counts as failure. The loading mask is hidden here,
                        // and otherwise it is hidden in uploadImage's callbacks.
                        if (TextUtils.isEmpty(cloudId)) {
                            PLog.i("ImageReviewActivity", "data is empty");
                            ToastUtil.showWithContext(RuralImageReviewActivity.this, "网络异常，请重试");
                            hideMask();
                            return;
                        }
                        uploadImage(cloudId);
                    }
                });
                // Cleared once the upload starts, so a repeated result with the same code does not
                // upload the same file again.
                pendingImagePath = null;
            }
        } else if (requestCode == 10003 && resultCode == RESULT_OK) {
            String path;
            if (data != null) {
                // This branch takes the file path from the content URI returned in the result
                // intent.
                if (!TextUtils.isEmpty(path = UriUtil.getPathFromUri(this, data.getData()))) {
                    showMessageWithFlag("加载中", true, LoadingStyle.MESSAGE.label);
                    uploadIndex = currentIndex;
                    imageLoader.uploadPath(path, new Callback<String>() {
                        @Override
                        public void onCallback(String data) {
                            if (TextUtils.isEmpty(data)) {
                                PLog.i("ImageReviewActivity", "data is  empty");
                                ToastUtil.showWithContext(RuralImageReviewActivity.this, "网络异常，请重试");
                                hideMask();
                                return;
                            }
                            uploadImage(data);
                        }
                    });
                    // This also drops any path stored by the dialog, so an older choice cannot be
                    // uploaded later.
                    pendingImagePath = null;
                }
            }
        }
    }

    /**
     * Links the uploaded file (imagePath holds the cloud id) to the image at uploadIndex. If the
     * user swipes while the upload is running, the request and the reload still go to the page
     * that was current when the upload started.
     */
    private void uploadImage(String imagePath) {
        // Copied into a final local so the response callback keeps this request's page even if
        // another upload changes uploadIndex.
        final int index = uploadIndex;
        HashMap<String, Object> postData = new HashMap<>();
        // The action value comes from the "action_type" extra read in initViews.
        NullSafeOps.safeMapPut(postData, "action", actionType);
        JSONObject item = new JSONObject();
        try {
            item.put("img_url", imagePath);
            item.put("image_id", NullSafeOps.safeListGet(picList, index).imageId);
            item.put("site_order_sn", NullSafeOps.safeListGet(picList, index).siteOrderSn);
            item.put("sign", true);
            List<JSONObject> imgList = new ArrayList<>();
            imgList.add(item);
            NullSafeOps.safeMapPut(postData, "img_list", imgList);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Both callbacks hide the loading mask that onActivityResult showed.
        RequestUtil.postJsonMap("/logistics/codelivery/action/upload/img", null, postData, new JsonCallback<RuralUploadImageEntity>() {
            @Override
            public void onSuccess(int errorCode, RuralUploadImageEntity response) {
                super.onSuccess(errorCode, response);
                hideMask();
                PLog.i("ImageReviewActivity", "upload code:" + errorCode + ", response:" + (response != null ? response.success : ""));
                if (response == null) {
                    return;
                }
                RuralGlobalToastUtils.showToast(response, RuralImageReviewActivity.this);
                if (response.success) {
                    // If the call succeeds but returns no signed URLs, the page is not reloaded
                    // and imageChanged stays as it was.
                    if (response.result != null && response.result.signImageUrlList != null && NullSafeOps.safeListSize(response.result.signImageUrlList) > 0) {
                        imageChanged = true;
                        // Only the first signed URL is used, and it replaces the image on the
                        // page the upload was started from.
                        pageAdapter.reloadImage(index, NullSafeOps.safeListGet(response.result.signImageUrlList, 0).signImageUrl);
                    }
                } else {
                    ToastUtil.showInActivity(RuralImageReviewActivity.this, response.errorMsg);
                }
            }

            @Override
            public void onFailure(int errorCode, String errorMsg) {
                ToastUtil.showInActivity(RuralImageReviewActivity.this, "暂时无法上传照片，请稍后重试");
                PLog.i("ImageReviewActivity", "upload errorCode:" + errorCode + ", errorMsg:" + errorMsg);
                hideMask();
            }
        });
    }

    // saves the image at the given url to local storage and notifies the media scanner
    private void downloadBitmap(String url) {
        HttpURLConnection conn = null;
        InputStream inputStream = null;
        try {
            URL imageUrl = new URL(url);
            conn = (HttpURLConnection) imageUrl.openConnection();
            conn.setRequestMethod("GET");
            int code = conn.getResponseCode();
            // A response other than 200 is skipped silently, and any exception below is only
            // printed, so the user gets no message on failure.
            if (200 == code) {
                inputStream = conn.getInputStream();
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                // The decoded image is encoded as JPEG and written to a new temporary image path.
                String filePath = TempFileUtils.createImagePath();
                byte[] bitmapData = ImageUtils.toJpegBytes(bitmap);
                boolean result = ImageUtils.writeBytesToFile(filePath, bitmapData);
                if (result) {
                    // The media scan broadcast makes the saved file visible to gallery apps.
                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(filePath)));
                    IntentSender.sendBroadcastSafe(NewBaseApplication.getContext(), intent, "com.valdanor.station.rural.foundation.UiComponent.image.RuralImageReviewActivity", "lambda$load$1");
                    // This method runs on an IO thread, so the toast is posted to the UI thread.
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "RuralImageReviewActivity#load2", () -> showSaveSuccess());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            // The stream and the connection are released on both success and failure.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private void showSaveSuccess() {
        ToastUtil.showInActivity(this, "保存成功");
    }
}
