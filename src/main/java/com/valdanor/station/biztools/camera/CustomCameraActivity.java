/*
 * A full-screen camera screen that takes photos up to a limit, shows them in a horizontal
 * thumbnail strip, and returns their paths to the caller as an activity result. It switches
 * between two modes: mode 1 shows the live camera and takes shots, and mode 2 shows one chosen
 * photo full size with the camera closed. Each preview frame from CustomCameraView replaces the
 * stored latest frame. capturePhoto turns that frame into a saved file on an IO thread, then adds
 * the path on the UI thread. photoList is the list shared with the adapter, and every add or
 * remove pushes it again and refreshes the done button label. onResume opens the camera through
 * switchMode(1), and onPause closes it.
 */
package com.valdanor.station.biztools.camera;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.glide.GlideUtils;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ColorUtil;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.util.storage.InternalStorage;
import com.valdanor.station.util.storage.SceneType;
import com.valdanor.toast.ToastUtil;

import java.util.ArrayList;

public class CustomCameraActivity extends BaseStationActivity implements PhotosOverviewAdapter.PhotoActionListener {
    private CustomCameraView cameraView;
    private VideoFrame cameraFrame;
    private ImageView takePhotoButton;
    private ImageView previewImage;
    private ImageView backButton;
    private ImageView switchCameraButton;
    private RecyclerView photoRecyclerView;
    private PhotosOverviewAdapter photoAdapter;
    private TextView titleView;
    private Button submitButton;
    private ImageView flashButton;

    /**
     * Receives every preview frame in onCameraFrame, and its isBlackDetected flag is sent back to
     * the caller on both submit and cancel.
     */
    private BitmapBlackSniffer frameAnalyzer = new BitmapBlackSniffer();
    private ArrayList<String> photoList = new ArrayList<>();
    /**
     * handleIntent replaces this from the limit_cnt extra, which defaults to 6 when absent, so
     * this 1 remains only if no intent is handled.
     */
    private int photoLimit = 1;
    private boolean showLight = true;
    /**
     * Path of the photo shown in preview mode, which onPhotoDelete uses to tell whether the shown
     * photo was removed.
     */
    private String previewPath = "";

    private boolean flashOn = false;

    /**
     * The limit is checked here so no capture starts, and again in addPhotoAndNotify because
     * several captures can be queued before any is added. For example, with a limit of 2 and one
     * photo taken, two quick taps both pass here; the first add brings the list to 2, and the
     * second is refused with the toast.
     */
    private void capturePhoto() {
        if (NullSafeOps.safeListSize(photoList) == photoLimit) {
            ToastUtil.showWithContext(this, SafeCalls.formatSafely("你最多只能拍摄%d张照片", photoLimit));
            return;
        }
        // No capture happens before the first preview frame arrives, or after closeCamera has
        // cleared the frame.
        if (cameraFrame != null) {
            ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "doCapture", new Runnable() {
                @Override
                public void run() {
                    // Reads the cameraFrame field when the task runs, so it uses the latest frame
                    // at that moment, not the one present at the tap.
                    Bitmap bitmap = CameraUtils.getBitmapFromFrame(cameraFrame);
                    if (bitmap != null) {
                        PLog.i("CustomCameraActivity", "doCapture, save bitmap");
                        // Saved under the PHOTOS scene directory with quality argument 80, and the
                        // path is handed to the UI-thread consumer so the list and views change
                        // there.
                        String savePath = CameraUtils.saveBitmap(bitmap, InternalStorage.getSceneDir(SceneType.PHOTOS, CustomCameraActivity.this), 80);
                        ConsumerUtil.acceptOnUiThread(photoAdapter, adapter -> addSavedPhoto(savePath, adapter));
                    }
                }

                private void addSavedPhoto(String savePath, PhotosOverviewAdapter adapter) {
                    addPhotoAndNotify(savePath);
                }
            });
        }
    }

    /**
     * Runs once per saved capture. It shows the done button and updates its count, so the third
     * photo gives the label 完成(3).
     */
    private void addPhotoAndNotify(String photoPath) {
        if (NullSafeOps.safeListSize(photoList) == photoLimit) {
            ToastUtil.showWithContext(this, SafeCalls.formatSafely("你最多只能拍摄%d张照片", photoLimit));
            return;
        }

        PLog.i("CustomCameraActivity", "addPhotoAndNotify: " + photoPath + ", pos: " + NullSafeOps.safeListSize(photoList));
        photoList.add(photoPath);
        photoAdapter.setPhotoList(photoList);
        photoAdapter.notifyDataSetChanged();

        submitButton.setVisibility(ImageView.VISIBLE);
        submitButton.setText(SafeCalls.formatSafely("完成(%d)", NullSafeOps.safeListSize(photoList)));
    }

    /**
     * Removes the first entry equal to the path. When the last photo goes, the screen returns to
     * camera mode and the done button is hidden.
     */
    private void removePhotoAndNotify(String photoPath) {
        PLog.i("CustomCameraActivity", "removePhotoAndNotify: " + photoPath);
        photoList.remove(photoPath);
        photoAdapter.setPhotoList(photoList);
        photoAdapter.notifyDataSetChanged();

        if (NullSafeOps.safeListSize(photoList) == 0) {
            switchMode(1);
            submitButton.setVisibility(ImageView.GONE);
        }

        submitButton.setText(SafeCalls.formatSafely("完成(%d)", NullSafeOps.safeListSize(photoList)));
    }

    /**
     * Only modes 1 and 2 are handled, and any other value does nothing. Each call rebinds the
     * back, switch and shutter click listeners, so their actions match the current mode.
     */
    private void switchMode(int mode) {
        if (mode == 1) { // 拍照模式
            NullSafeOps.safeSetImageVisibility(previewImage, (View.GONE));

            backButton.setImageResource(R.drawable.close_preview);
            // In camera mode, back leaves through onBackPressed, which reports a cancelled result.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });

            NullSafeOps.safeSetText(titleView, "拍照");

            updateSwitchVisibility(true);
            switchCameraButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flash button visibility follows whether the newly active camera supports
                    // flash, as reported after the switch.
                    cameraView.switchCamera(flashSupported -> onCameraSwitched(flashSupported));
                }

                private void onCameraSwitched(boolean flashSupported) {
                    setFlashVisible(flashSupported);
                }
            });


            takePhotoButton.setImageResource(R.drawable.ic_take_photo);
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    capturePhoto();
                }
            });

            // Opening here covers the return from preview mode; on first start, the surface
            // callback in CustomCameraView may also open the camera.
            cameraView.openCamera();

            photoAdapter.clearSelection();
            // Shows the flash button only when the show_light extra allowed it, and this also
            // resets the toggle to off.
            setFlashVisible(showLight);
        } else if (mode == 2) { // 图片预览模式
            NullSafeOps.safeSetImageVisibility(previewImage, (View.VISIBLE));

            backButton.setImageResource(R.drawable.arrow_back);
            // In preview mode, back and the shutter both return to camera mode instead of leaving
            // the screen.
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchMode(1);
                }
            });

            updateSwitchVisibility(false);

            takePhotoButton.setImageResource(R.drawable.ic_go_to_take_photo);
            takePhotoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switchMode(1);
                }
            });

            // The camera stays closed while a photo is previewed, and closeCamera also drops the
            // stored frame.
            closeCamera();
            setFlashVisible(false);
        }
    }

    private void updateSwitchVisibility(boolean show) {
        // The switch button stays hidden in every mode when AppInfo.isPda() is true.
        if (show && !AppInfo.isPda()) {
            NullSafeOps.safeSetImageVisibility(switchCameraButton, ImageView.VISIBLE);
        } else {
            NullSafeOps.safeSetImageVisibility(switchCameraButton, ImageView.GONE);
        }
    }

    private void closeCamera() {
        PLog.i("CustomCameraActivity", "closeCamera");
        // Clearing the frame makes capturePhoto do nothing until a new frame arrives after the
        // camera reopens.
        cameraFrame = null;
        cameraView.closeCamera();
    }

    /**
     * Flips the stored state and icon, then applies the new state to the camera.
     */
    private void toggleFlash(View v) {
        if (flashOn) {
            flashOn = false;
            flashButton.setImageResource(R.drawable.ic_flash_light_close);
        } else {
            flashOn = true;
            flashButton.setImageResource(R.drawable.ic_flash_light_open);
        }

        cameraView.setFlashMode(flashOn);
    }

    private void onCameraFrame(VideoFrame videoFrame) {
        cameraFrame = videoFrame;
        frameAnalyzer.sniff(cameraFrame);
    }

    @Override
    public void initViews() {
        // applyStatusBarColor is overridden below to do nothing, so this call has no effect in
        // this class.
        applyStatusBarColor(ColorUtil.parseColorOrDefault("#000000", 0));

        backButton = findViewById(R.id.iv_back);
        titleView = findViewById(R.id.tv_title);

        switchCameraButton = findViewById(R.id.iv_back_camera);

        cameraView = findViewById(R.id.camera_view);
        cameraView.setCameraMediaFrameListener(frame -> onCameraFrame(frame));

        takePhotoButton = findViewById(R.id.camera_button);
        previewImage = findViewById(R.id.iv_image_preview);

        photoRecyclerView = findViewById(R.id.rv_photos_overview);
        photoRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The first thumbnail gets 8dp on its left and the rest get 3dp, with 5dp above and 8dp
        // below each.
        photoRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.left = ScreenUtil.dip2px(8f);
                } else {
                    outRect.left = ScreenUtil.dip2px(3f);
                }

                outRect.top = ScreenUtil.dip2px(5f);
                outRect.bottom = ScreenUtil.dip2px(8f);
            }
        });
        // The activity is the adapter's listener and receives onPhotoClick and onPhotoDelete from
        // it.
        photoAdapter = new PhotosOverviewAdapter(this);
        photoRecyclerView.setAdapter(photoAdapter);

        submitButton = findViewById(R.id.btn_take_photo_done);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // openErrorCode stays -1 unless the camera reported an open error.
                int errorCode = cameraView.openErrorCode;
                PLog.i("CustomCameraActivity",
                        "submit photoList: " + photoList + ", openCameraErrorCode: " + errorCode + ", isBlack: " + frameAnalyzer.isBlackDetected());
                // Result extras are photo_list in the order photos were added,
                // open_camera_error_code and is_all_bitmap_black.
                Intent intent = new Intent();
                intent.putStringArrayListExtra("photo_list", photoList);
                intent.putExtra("open_camera_error_code", errorCode);
                intent.putExtra("is_all_bitmap_black", frameAnalyzer.isBlackDetected());
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        flashButton = findViewById(R.id.iv_flash);
        setFlashVisible(showLight);
    }

    @Override
    public void applyStatusBarColor(int newColor) {
        // do nothing
    }

    @Override
    public void onPhotoDelete(String photoPath) {
        // If the removed photo was the one in preview and photos remain, preview moves to the
        // first photo. If none remain, removePhotoAndNotify has already switched to camera mode.
        removePhotoAndNotify(photoPath);
        if (TextUtils.equals(photoPath, previewPath) && NullSafeOps.safeListSize(photoList) > 0) {
            onPhotoClick(NullSafeOps.safeArrayListGet(photoList, 0), 0);
        }
    }

    @Override
    public void onPhotoClick(String photoPath, int pos) {
        PLog.i("CustomCameraActivity", "doPreView: %s, index: %d", photoPath, pos);
        GlideUtils.with(this).load(photoPath).into(previewImage);
        previewPath = photoPath;
        switchMode(2);

        NullSafeOps.safeSetText(titleView, SafeCalls.formatSafely("%d/%d", pos + 1, NullSafeOps.safeListSize(photoList)));
    }

    @Override
    public void setTranslucentStatusBar() {

    }

    @Override
    public void handleIntent(Intent intent) {
        super.handleIntent(intent);
        // Both extras keep their defaults when absent: a limit of 6 and the flash button shown.
        if (intent != null) {
            photoLimit = intent.getIntExtra("limit_cnt", 6);
            showLight = intent.getBooleanExtra("show_light", true);
        }
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    /**
     * Every call resets the toggle and icon to off, so after a mode or camera change the next tap
     * turns flash on.
     */
    public void setFlashVisible(boolean show) {
        if (show) {
            flashButton.setOnClickListener(view -> toggleFlash(view));
            NullSafeOps.safeSetImageVisibility(flashButton, ImageView.VISIBLE);
        } else {
            NullSafeOps.safeSetImageVisibility(flashButton, ImageView.GONE);
        }

        if (flashOn) {
            flashOn = false;
            flashButton.setImageResource(R.drawable.ic_flash_light_close);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_custom_camera;
    }

    /**
     * 使用 startActivityForResult 调用，如果取消拍摄，需要告知调用方
     */
    @Override
    public void onBackPressed() {
        // With the AB flag on (default true), the caller gets RESULT_CANCELED plus the error code
        // and the black-frame flag. With it off, no result is set here before super.onBackPressed
        // runs.
        if (AbTest.isTrue("ab_custom_camera_open_50900", true)) {
            int errorCode = cameraView.openErrorCode;
            PLog.i("CustomCameraActivity", "onBackPressed, openCameraErrorCode: " + errorCode + ", isBlack: " + frameAnalyzer.isBlackDetected());
            Intent intent = new Intent();
            intent.putExtra("open_camera_error_code", errorCode);
            intent.putExtra("is_all_bitmap_black", frameAnalyzer.isBlackDetected());
            setResult(RESULT_CANCELED, intent);
        }

        super.onBackPressed();
    }

    @Override
    public void onPause() {
        // The camera is closed whenever the screen leaves the foreground. onResume reopens it by
        // entering camera mode, which also hides any preview that was shown.
        super.onPause();
        PLog.i("CustomCameraActivity", "onPause");
        closeCamera();
    }

    @Override
    public void onResume() {
        super.onResume();
        switchMode(1);
    }
}
