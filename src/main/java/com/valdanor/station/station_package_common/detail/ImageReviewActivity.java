/*
 * Shows a swipeable pager of sign-record photos passed in the launching intent, with the current
 * record's details below and buttons to rotate, save or replace the photo. initViews reads the
 * records and finds the views, beforeContentLoad attaches the button listeners and binds the first
 * record, and onPageSelected rebinds the details as the user swipes. The fields currentIndex,
 * reviewId and rotation always follow the visible page. Saving downloads the current image on an
 * IO thread and writes it as a JPEG to a temp path. Replacing opens a photo dialog, and
 * onActivityResult uploads the chosen file, then posts the result to the server with the current
 * record's id and the first-or-second flag set by whichever button was pressed.
 */
package com.valdanor.station.station_package_common.detail;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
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
import com.valdanor.station.biztools.entity.RecordListResponse;
import com.valdanor.station.biztools.image.Callback;
import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.biztools.utils.IntentSender;
import com.valdanor.station.common.JsonCallback;
import com.valdanor.station.functional.DateTimeUtil;
import com.valdanor.station.functional.EventTracker;
import com.valdanor.station.station_package_common.PicturePagerAdapter;
import com.valdanor.station.station_package_common.a.ReUploadUtils;
import com.valdanor.station.rural.foundation.UiComponent.image.RuralScaleViewPager;
import com.valdanor.station.station_package_common.entity.SignImageResponse;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.util.UriUtil;
import com.valdanor.toast.ToastUtil;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

public class ImageReviewActivity extends BaseStationActivity implements ViewPager.OnPageChangeListener {
    /**
     * Read from the "pic_response" extra in initViews and stays null without extras; then
     * beforeContentLoad sets no listeners and onPageSelected stops after resetting rotation.
     */
    RecordListResponse picResponse;
    private View topBar;
    private RuralScaleViewPager imagePager;
    private DragLayout dragLayout;
    private View replaceFirstButton, replaceFirstHint, emptyStateFirst, emptyStateSecond, replaceSecondButton,
            rotateButton, saveButton, detailContainer, remarkContainer;
    private TextView countText, pageIndexText, dateText, amountText, infoText, remarkText, codeText, nameText, timeText,
            addressText;
    private PicturePagerAdapter pagerAdapter;
    private ConstraintLayout infoLayout;
    /**
     * currentIndex is the selected page position and starts at 0 before any swipe. rotation is the
     * current page's angle in degrees and stays one of 0, 90, 180 or 270.
     */
    private int currentIndex, rotation;
    /**
     * Uploads a local file path and hands a result string to a Callback; an empty result is
     * treated as a network error below.
     */
    private ImageUploader2 imageLoader;
    /**
     * isFirstImage records which replace button opened the photo dialog and is sent with the
     * upload. imageUpdated turns true after any successful server response and is returned to the
     * caller in finish.
     */
    private boolean isFirstImage, imageUpdated;
    /**
     * reviewId is the imageId of the record bound most recently. pendingImagePath is filled by the
     * photo dialog callback and consumed by the request-10002 result.
     */
    private String reviewId, pendingImagePath;

    public ImageReviewActivity() {
        super();
        rotation = 0;
        imageLoader = new ImageUploader2(true);
        imageUpdated = false;
        isFirstImage = true;
    }

    /**
     * Keeps the blocking network download off the UI thread; the success toast is posted back to
     * the UI thread from inside downloadAndSaveImage.
     */
    private void loadImageAsync(String imageUrl) {
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "ImageReviewActivity#load", () -> downloadAndSaveImage(imageUrl));
    }

    /**
     * Fills the detail panel from one record and stores its imageId as reviewId, so a later
     * replacement upload targets the page bound last. A null record leaves the views and reviewId
     * unchanged.
     */
    private void bindReviewItem(RecordListResponse.SignRecord record) {
        if (record == null) {
            return;
        }

        reviewId = record.imageId;
        boolean hasRemedy = record.allowRemedy;

        // Both replace buttons share visibility from allowRemedy; whether each one is clickable is
        // decided separately in updateActionButtons.
        if (hasRemedy) {
            NullSafeOps.setVisibility(replaceFirstButton, View.VISIBLE);
            NullSafeOps.setVisibility(replaceSecondButton, View.VISIBLE);
        } else {
            NullSafeOps.setVisibility(replaceFirstButton, View.GONE);
            NullSafeOps.setVisibility(replaceSecondButton, View.GONE);
        }

        String dateTimeDesc = DateTimeUtil.formatDateTime(record.getTime());
        NullSafeOps.safeSetText(dateText, dateTimeDesc);
        String amount = record.getStatusDesc();
        NullSafeOps.safeSetText(amountText, amount);

        NullSafeOps.setVisibility(detailContainer, View.VISIBLE);


        // The signer row is hidden, not left with an empty label, when signer is null or empty.
        if (!TextUtils.isEmpty(record.signer)) {
            NullSafeOps.setVisibility(remarkContainer, View.VISIBLE);
            NullSafeOps.safeSetText(remarkText, record.signer);
        } else {
            NullSafeOps.setVisibility(remarkContainer, View.GONE);
        }

        NullSafeOps.safeSetText(infoText, record.getTitle());
        NullSafeOps.safeSetText(nameText, record.getWaybillCode());
        NullSafeOps.safeSetText(timeText, record.getCustomerName());
        NullSafeOps.safeSetText(addressText, record.getStationName());
        NullSafeOps.safeSetText(codeText, record.getWpName());

        updateActionButtons(record.getImageUrl(), hasRemedy);
    }

    /**
     * Switches between the no-image and has-image states. Without a URL only the first replace
     * button is clickable and both empty-state views show. With a URL the second replace button
     * and save become clickable, the first does not, and its hint shows only when hasRemedy is
     * true. After a successful replacement it is called again with hasRemedy forced to true.
     */
    private void updateActionButtons(String imageUrl, boolean hasRemedy) {
        if (TextUtils.isEmpty(imageUrl)) {
            replaceSecondButton.setClickable(false);
            saveButton.setClickable(false);
            replaceFirstButton.setClickable(true);

            NullSafeOps.setVisibility(replaceFirstHint, View.GONE);
            NullSafeOps.setVisibility(emptyStateFirst, View.VISIBLE);
            NullSafeOps.setVisibility(emptyStateSecond, View.VISIBLE);
        } else {
            replaceSecondButton.setClickable(true);
            saveButton.setClickable(true);
            replaceFirstButton.setClickable(false);

            if (hasRemedy) {
                NullSafeOps.setVisibility(replaceFirstHint, View.VISIBLE);
            } else {
                NullSafeOps.setVisibility(replaceFirstHint, View.GONE);
            }

            NullSafeOps.setVisibility(emptyStateFirst, View.GONE);
            NullSafeOps.setVisibility(emptyStateSecond, View.GONE);
        }
    }

    /**
     * Runs on an IO thread. Only a 200 response is decoded and written; any other code, and any
     * exception, ends with just a printed stack trace, and the finally block disconnects the
     * connection in every case.
     */
    private void downloadAndSaveImage(String imageCode) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(imageCode).openConnection();
            connection.setRequestMethod("GET");

            if (HttpURLConnection.HTTP_OK == connection.getResponseCode()) {
                Bitmap bitmap;
                // Try-with-resources closes the stream as soon as decoding ends, before the file
                // is written.
                try (InputStream in = connection.getInputStream()) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
                String[] tempPath = new String[1];
                tempPath[0] = TempFileUtils.createImagePath();
                // The media-scanner broadcast and the toast both happen only when the write
                // reports success.
                if (ImageUtils.writeBytesToFile(tempPath[0], ImageUtils.toJpegBytes(bitmap))) {
                    // Let the media scanner pick up the saved image
                    IntentSender.sendBroadcastSafe(NewBaseApplication.getContext(), new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE", Uri.fromFile(new File(tempPath[0]))), "com.valdanor.station.station_package_common.detail.ImageReviewActivity", "lambda$load$1");

                    // The toast touches the UI, so it is posted back to the UI thread through the
                    // pool rather than shown from this IO task.
                    ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "ImageReviewActivity#load", () -> showSaveSuccessToast());
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Uses the activity as context; it is reached only from the UI task posted after a successful
     * write.
     */
    private void showSaveSuccessToast() {
        ToastUtil.showInActivity(this, "保存成功");
    }

    @Override
    public void initViews() {
        // The records are read first because the pager adapter built below is constructed from
        // picResponse.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            picResponse = (RecordListResponse) extras.getSerializable("pic_response");
        }

        topBar = findViewById(R.id.rv_top);
        imagePager = (RuralScaleViewPager) findViewById(R.id.vp_pic);
        dragLayout = (DragLayout) findViewById(R.id.dragLayout);
        replaceFirstButton = findViewById(R.id.tv_take_pic);
        replaceFirstHint = findViewById(R.id.tv_take_pic_hint);
        emptyStateFirst = findViewById(R.id.tv_no_sign_pic_1);
        emptyStateSecond = findViewById(R.id.tv_no_sign_pic_2);
        replaceSecondButton = findViewById(R.id.tv_reshot);
        rotateButton = findViewById(R.id.ll_rotate);
        saveButton = findViewById(R.id.ll_save);
        countText = (TextView) findViewById(R.id.tv_pic_total);
        pageIndexText = (TextView) findViewById(R.id.tv_pic_index);

        View backButton = findViewById(R.id.iv_back);
        infoLayout = (ConstraintLayout) findViewById(R.id.rv_wv_top);
        remarkText = (TextView) findViewById(R.id.tv_label);
        remarkContainer = findViewById(R.id.ll_mark);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // The adapter owns the page bitmaps; rotation and reloading after a replacement both go
        // through it by page index.
        pagerAdapter = new PicturePagerAdapter(picResponse, this, ScreenUtil.dip2px(190.0f));
        imagePager.setAdapter(pagerAdapter);
        imagePager.setOnPageChangeListener(this);

        // The index label is one-based: it starts at 1 here, and onPageSelected keeps it at
        // position + 1.
        if (pageIndexText != null) {
            NullSafeOps.safeSetText(pageIndexText, "1");
        }

        infoText = (TextView) findViewById(R.id.tv_package_info);
        detailContainer = findViewById(R.id.ll_info);
        timeText = (TextView) findViewById(R.id.tv_post_time);
        nameText = (TextView) findViewById(R.id.tv_buyer_name);
        addressText = (TextView) findViewById(R.id.tv_pickup_place);
        dateText = (TextView) findViewById(R.id.tv_date);
        amountText = (TextView) findViewById(R.id.tv_medium);
        codeText = (TextView) findViewById(R.id.tv_barcode);
    }

    @Override
    public String getPageSn() {
        return "110562";
    }

    /**
     * Depends on initViews having run, since it reads picResponse and the buttons found there.
     * Without a response or result list it returns before any listener is set or record bound.
     * Every listener below captures this same records list.
     */
    @Override
    public void beforeContentLoad() {
        super.beforeContentLoad();

        if (picResponse == null) {
            return;
        }

        final List<RecordListResponse.SignRecord> records = picResponse.getResultList();
        if (records == null) {
            return;
        }

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.track("7336915", getPageParams(), null, true);
                // Rotates only when the current index is inside the list. Each tap adds 90 and
                // wraps, so taps give 90, 180, 270 and then 0 again on the fourth.
                if (NullSafeOps.safeListSize(records) > currentIndex) {
                    rotation += 90;
                    if (rotation >= 360) {
                        rotation = 0;
                    }

                    pagerAdapter.refreshDragBitmap(currentIndex, rotation);
                }
            }
        });

        replaceFirstButton.setOnClickListener(new View.OnClickListener() {
            private void setPendingPath(String path){
                pendingImagePath = path;
            }
            @Override
            public void onClick(View view) {
                // The flag must be set before the dialog opens, because onActivityResult reads it
                // when sending the upload.
                isFirstImage = true;
                // The path callback stores where the taken photo will be written; onActivityResult
                // reads it for request 10002.
                PhotoUtils.showPhotoDialog(ImageReviewActivity.this, path -> setPendingPath(path), null,
                        "7337007", "7337008", getPageParams(), true, true, false, 0);
                EventTracker.track("7336916", getPageParams(), null, true);
            }
        });

        replaceSecondButton.setOnClickListener(new View.OnClickListener() {
            private void setPendingPath(String path){
                pendingImagePath = path;
            }
            @Override
            public void onClick(View view) {
                // Same dialog as the first button, but the upload is marked for the second image.
                isFirstImage = false;
                PhotoUtils.showPhotoDialog(ImageReviewActivity.this, path -> setPendingPath(path), null,
                        "7337007", "7337008", getPageParams(), true, true, false, 0);
                EventTracker.track("7336917", getPageParams(), null, true);
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventTracker.track("7336913", getPageParams(), null, true);
                if (NullSafeOps.safeListSize(records) > currentIndex) {
                    // The URL is taken from the record at the page showing at tap time, not when
                    // the listener was set.
                    String imageUrl = ((RecordListResponse.SignRecord)NullSafeOps.safeListGet(records, currentIndex)).getImageUrl();
                    // Without the permissions the download starts only after the storage request
                    // succeeds; a refusal does nothing.
                    if (!PermissionUtils.hasStationPermissions(true)) {
                        PermissionUtils.requestStorage(new PermissionManager.CallBack() {
                            @Override
                            public void onFailedCallBack() {
                            }

                            @Override
                            public void onSuccessCallBack() {
                                loadImageAsync(imageUrl);
                            }
                        }, true, true);
                    } else {
                        loadImageAsync(imageUrl);
                    }
                }
            }
        });

        // Example: with three records the count shows "3". bindReviewItem returns early if the
        // first record comes back null, as with an empty list.
        NullSafeOps.safeSetText(countText, "" + NullSafeOps.safeListSize(records));
        RecordListResponse.SignRecord firstRecord = (RecordListResponse.SignRecord)NullSafeOps.safeListGet(records, 0);
        bindReviewItem(firstRecord);
    }

    @Override
    public void onPageScrollStateChanged(int arg2) {
    }

    @Override
    public void onPageScrolled(int arg1, float arg2, int arg3) {
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_review_pic;
    }

    /**
     * Resets rotation to 0 on every page change and asks the adapter to redraw both neighbours at
     * 0 degrees, so a page rotated earlier is not left turned beside the current one. Example:
     * moving to position 2 refreshes positions 1 and 3, shows "3" as the index, and binds record 2
     * if the list has more than two entries.
     */
    @Override
    public void onPageSelected(int position) {
        currentIndex = position;
        if (pageIndexText != null) {
            NullSafeOps.safeSetText(pageIndexText, "" + (position + 1));
        }
        rotation = 0;
        pagerAdapter.refreshDragBitmap(position - 1, 0);
        pagerAdapter.refreshDragBitmap(position + 1, rotation);
        if (picResponse == null) {
            return;
        }
        List<RecordListResponse.SignRecord> records = picResponse.getResultList();
        if (records == null) {
            return;
        }
        if (NullSafeOps.safeListSize(records) > position) {
            RecordListResponse.SignRecord currentRecord = (RecordListResponse.SignRecord)NullSafeOps.safeListGet(records, position);
            bindReviewItem(currentRecord);
        }
    }

    /**
     * Reports imgUpdate to the caller on every finish, with -1, the value of RESULT_OK, as the
     * result code, whether or not anything was replaced.
     */
    @Override
    public void finish() {
        Intent intent = new Intent();
        intent.putExtra("imgUpdate", imageUpdated);
        setResult(-1, intent);
        super.finish();
    }

    /**
     * Both photo sources follow the same path once a local file path is known: show a loading
     * mask, upload the file, then post the returned data to ReUploadUtils.uploadImage with
     * isFirstImage and reviewId. On server success with an image, the current page reloads from
     * the new URL and the buttons switch to the has-image state. Empty upload data, a null
     * response, a null image, a failed response or a request failure each hide the mask.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != RESULT_OK) {
            return;
        }

        // 10002: photo taken to the pending path, 10003: picture picked by uri
        if (requestCode == 10002 && resultCode == RESULT_OK) {
            if (!TextUtils.isEmpty(pendingImagePath)) {

                this.showMessageWithFlag("加载中", true, LoadingStyle.MESSAGE.label);

                // The callback result is cast to String; a null or empty string means the upload
                // gave nothing to send to the server.
                imageLoader.uploadPathAsync(pendingImagePath, new Callback() {
                    public void handleImageData(String data) {
                        if (TextUtils.isEmpty(data)) {
                            PLog.i("ImageReviewActivity", "data is empty");
                            ToastUtil.showWithContext(ImageReviewActivity.this, "网络异常，请重试");
                            hideMask();
                            return;
                        }

                        ReUploadUtils.uploadImage(data, isFirstImage, reviewId,
                                new JsonCallback<SignImageResponse>() {
                                    public void handleSignResponse(int code, SignImageResponse response) {
                                        // Calls the parent's onSuccess directly, not this class's
                                        // override, so control does not loop back into
                                        // handleSignResponse.
                                        super.onSuccess(code, response);
                                        if (response == null) {
                                            hideMask();
                                            return;
                                        }

                                        if (response.success) {
                                            imageUpdated = true;
                                            SignImageResponse.SignImage image = response.signImage;
                                            if (image != null) {
                                                // currentIndex is read when the response arrives, so
                                                // the reload targets whichever page is selected at
                                                // that moment.
                                                pagerAdapter.reloadImage(currentIndex, image.signImageUrl);
                                                updateActionButtons(image.signImageUrl, true);
                                            } else {
                                                hideMask();
                                            }
                                        } else {
                                            hideMask();
                                            ToastUtil.showWithContext(ImageReviewActivity.this, response.errorMsg);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code, String message) {
                                        // The toast and mask are handled before the failure is
                                        // handed on to the parent callback.
                                        ToastUtil.showWithContext(ImageReviewActivity.this, message);
                                        hideMask();
                                        super.onFailure(code, message);
                                    }

                                    @Override
                                    public void onSuccess(int code, SignImageResponse response) {
                                        // Success is routed into handleSignResponse, which holds
                                        // all of the result handling.
                                        handleSignResponse(code, (SignImageResponse)response);
                                    }
                                });
                    }

                    @Override
                    public void onCallback(Object result) {
                        handleImageData(((String) result));
                    }
                });
                // Cleared right after the upload starts, since the loader already has the path, so
                // a later result cannot reuse it.
                pendingImagePath = null;
            }
        } else if (requestCode == 10003 && resultCode == RESULT_OK && data != null) {
            // Request 10003 returns a picked content uri; it is turned into a file path, and
            // nothing happens if that yields an empty path.
            String path = UriUtil.getPathFromUri(this, data.getData());
            if (!TextUtils.isEmpty(path)) {
                this.showMessageWithFlag("加载中", true, LoadingStyle.MESSAGE.label);
                imageLoader.uploadPathAsync(path, new Callback() {
                    public void handleImageData(String data) {
                        if (TextUtils.isEmpty(data)) {
                            PLog.i("ImageReviewActivity", "data is  empty");
                            ToastUtil.showWithContext(ImageReviewActivity.this, "网络异常，请重试");
                            hideMask();
                            return;
                        }

                        ReUploadUtils.uploadImage(data, isFirstImage, reviewId,
                                new JsonCallback<SignImageResponse>() {
                                    public void handleSignResponse(int code, SignImageResponse response) {
                                        super.onSuccess(code, response);
                                        if (response == null) {
                                            hideMask();
                                            return;
                                        }

                                        if (response.success) {
                                            imageUpdated = true;
                                            SignImageResponse.SignImage image = response.signImage;
                                            if (image != null) {
                                                pagerAdapter.reloadImage(currentIndex, image.signImageUrl);
                                                updateActionButtons(image.signImageUrl, true);
                                            } else {
                                                hideMask();
                                            }
                                        } else {
                                            hideMask();
                                            ToastUtil.showWithContext(ImageReviewActivity.this, response.errorMsg);
                                        }
                                    }

                                    @Override
                                    public void onFailure(int code, String message) {
                                        ToastUtil.showWithContext(ImageReviewActivity.this, message);
                                        hideMask();
                                        super.onFailure(code, message);
                                    }

                                    @Override
                                    public void onSuccess(int code, SignImageResponse response) {
                                        handleSignResponse(code, (SignImageResponse)response);
                                    }
                                });
                    }

                    @Override
                    public void onCallback(Object result) {
                        // Same handling as the taken-photo branch, reached with the path resolved
                        // from the uri.
                        handleImageData(((String) result));
                    }
                });
                pendingImagePath = null;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        if (null != window) {
            // Passes 1024 as both value and mask, which turns that one window flag on and leaves
            // all other flags unchanged.
            window.setFlags(1024, 1024);
        }
    }
}
