/*
 * Scans an identity card with OCR, taking either live camera frames from the preview view or a
 * gallery image decoded on an IO thread, and feeds each frame to an AlmightyOcrManager created
 * lazily in startOcr from onCreate. A frame result that has both a name and an id is posted as an
 * h5_post_notification message, and then the activity finishes. Failed frames switch the preview
 * back on and show a toast. When the manager reports an unsuccessful recognition, a dialog offers
 * a retry or a fail notification. The back key, the close button and the dialog's cancel each send
 * a notification with error code 1000 before leaving.
 */
package com.valdanor.station.scan_component.identifyOcr;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.tencent.mars.xlog.PLog;
import com.valdanor.almighty.ocr.bean.IdentityResult;
import com.valdanor.almighty.ocr.bean.ImageType;
import com.valdanor.almighty.ocr.bean.OcrType;
import com.valdanor.almighty.ocr.bean.ResultCode;
import com.valdanor.core.ab.AbTest;
import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.basekit.message.JsonMessage;
import com.valdanor.pinduoduo.basekit.message.MessageCenter2;
import com.valdanor.pinduoduo.permission.PermissionManager;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.pinduoduo.util.NotchUtils;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.biztools.ocr.AlmightyOcrManager;
import com.valdanor.station.biztools.ocr.BitmapUtils;
import com.valdanor.station.biztools.ocr.OcrListener;
import com.valdanor.station.scan_component.CameraPreView;
import com.valdanor.station.scan_component.util.BitmapProcessorUtils;
import com.valdanor.station.uikit.dialog.StandardNormalDialog;
import com.valdanor.station.uikit.util.PermissionUtils;
import com.valdanor.station.uikit.util.PhotoUtils;
import com.valdanor.station.uikit.widgets.progress2.ProgressStyle;
import com.valdanor.toast.ToastUtil;

public class CardCameraActivity extends BaseStationActivity implements View.OnClickListener, OcrListener {

    private static final String TAG = "CardCameraActivity";

    /**
     * Created only on the first startOcr call. It stays null until then, so onImageFrame drops
     * frames and notifyIdentifyResult skips reporting.
     */
    private AlmightyOcrManager ocrManager;
    private CameraPreView cameraPreView;
    private IdentifyType cardType;
    private ViewGroup container;
    private CameraMaskView maskView;
    private TextView tipText;
    private TextView localImageButton;

    /**
     * Any exception thrown while scheduling recognition is logged here, so it does not propagate
     * into onActivityResult.
     */
    private void processPickedPath(String path) {
        // When the proxy reports the call as intercepted, the method returns at once and none of
        // its own logic runs. The same guard opens most methods here; those with a return value
        // hand back the proxy's result instead.
        if (EfixPatchProxy.proxyOneArg(path, this, 2261).intercepted) {
            return;
        }

        try {
            recognizeLocalImg(path);
        } catch (Exception e) {
            Logger.e(TAG,  NullSafeOps.safeExceptionMessage(e));
        }

    }

    /**
     * Decoding a full image file can be slow, so decoding and recognition are queued as an IO task
     * named card_ocr rather than run on the calling thread.
     */
    private void recognizeLocalImg(final String path) {
        if (EfixPatchProxy.proxyOneArg(path, this, 2263).intercepted) {
            return;
        }

        PLog.i(TAG, "recognizeLocalImg: " + path);
        ThreadPool.getInstance().ioTask(ThreadBiz.Tool, "card_ocr", () -> decodeAndRecognize(path));
    }

    /**
     * A null intent or a null data Uri yields an empty string, which onActivityResult treats as a
     * failed pick.
     */
    private String getPathFromIntent(Intent intent) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(intent, this, 2264);
        if (patchResult.intercepted) {
            return (String) patchResult.result;
        }
        if (intent == null) {
            return "";
        }

        return getPathFromUri(intent.getData());
    }

    /**
     * Three cases are resolved. Document Uris from the media or downloads providers are mapped to
     * a content query. Plain content Uris are queried directly. File Uris return their path.
     * Document Uris from any other authority leave the result empty.
     */
    private String getPathFromUri(Uri uri) {
        PatchResult patchResult = EfixPatchProxy.proxyOneArg(uri, this, 2265);
        if (patchResult.intercepted) {
            return (String) patchResult.result;
        }
        if (uri == null) {
            return "";
        }

        String data = "";
        if (DocumentsContract.isDocumentUri(this, uri)) {
            // 判断文档类型并解析Uri
            String docId = DocumentsContract.getDocumentId(uri);
            if (NullSafeOps.safeStringEquals("com.android.providers.media.documents", uri.getAuthority())) {
                // A media document id is split on the colon, and the part after it becomes the row
                // id; for example, an id of the form type:42 gives the selection _id=42 against
                // external images.
                String id = NullSafeOps.safeStringSplit(docId, ":")[1];
                String selection = "_id=" + id;
                data = queryDataColumn(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, selection);
            } else if (NullSafeOps.safeStringEquals("com.android.providers.downloads.documents", uri.getAuthority())) {
                // A downloads document id is parsed as a long and appended to the public downloads
                // Uri before querying.
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"),
                        SafeCalls.parseLongSafely(docId));
                data = queryDataColumn(contentUri, null);
            }

        } else if (NullSafeOps.safeStringEqualsIgnoreCase("content", uri.getScheme())) {
            data = queryDataColumn(uri, null);
        } else if (NullSafeOps.safeStringEqualsIgnoreCase("file", uri.getScheme())) {
            data = uri.getPath();
        }
        Logger.i(TAG, data);
        return data;
    }

    /**
     * Returns null when the cursor is null or empty, when there is no DATA column, or when the
     * query throws. Callers rely on TextUtils.isEmpty, which accepts null.
     */
    private String queryDataColumn(Uri uri, String selection) {
        PatchResult patchResult = EfixPatchProxy.proxyTwoArgs(uri, selection, this, 2268);
        if (patchResult.intercepted) {
            return (String) patchResult.result;
        }
        String data = null;
        try {
            Cursor cursor = getContentResolver().query(uri, null, selection, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int dataIndex = cursor
                        .getColumnIndex(MediaStore.Images.Media.DATA);
                    if (dataIndex != -1) {
                        data = cursor.getString(dataIndex);
                    }
                }
                // The cursor is closed only when the query returns normally.
                cursor.close();
            }
        } catch (Exception ex) {
            PLog.e(TAG, Log.getStackTraceString(ex));
        }
        return data;
    }

    private void showScanLoadingTip() {
        if (EfixPatchProxy.proxyNoArgs(this, 2280).intercepted) {
            return;
        }
        // The tip is shown only while this flag is on; it defaults to true when unset.
        if (!AbTest.isTrue("ab_card_ocr_loading_5050", true)) {
            return;
        }
        showMessageWithFlag("扫描准备中", false, ProgressStyle.MESSAGE.label);
    }

    private void initCardType() {
        cardType = IdentifyType.IDENTITY_CARD_TYPE;
    }

    /**
     * Opens the album at once when station permissions are already held. Otherwise it asks for
     * storage access and opens the album only from the success callback.
     */
    private void requestPermissionAndPick() {
        if (EfixPatchProxy.proxyNoArgs(this, 2359).intercepted) {
            return;
        }
        if (PermissionUtils.hasStationPermissions(true)) {
            PhotoUtils.openAlbum(this);
        } else {
            PermissionUtils.requestStorage(new PermissionManager.CallBack() {

                @Override
                public void onFailedCallBack() {
                    PLog.i(TAG, "request permission fail");
                }

                @Override
                public void onSuccessCallBack() {
                    PLog.i(TAG, "request permission success");
                    PhotoUtils.openAlbum(CardCameraActivity.this);
                }
            }, true, true);
        }
    }

    private void decodeAndRecognize(String path) {
        if (EfixPatchProxy.proxyOneArg(path, this, 2372).intercepted) {
            return;
        }
        // A null or already recycled bitmap cannot be read, so the image is logged and dropped.
        Bitmap pic = BitmapProcessorUtils.decodeSampledFile(path);
        if (pic != null && !pic.isRecycled()) {
            // The whole bitmap is passed as the crop rectangle, with RGBA bytes, rotation 0 and
            // trigger mode 2, so the same path as camera frames is used without cropping to the
            // mask.
            this.onImageFrame(BitmapUtils.getBitmapBytes(pic),
                ImageType.RGBA, pic.getWidth(), pic.getHeight(),
                new Rect(0, 0, pic.getWidth(), pic.getHeight()), 0,
                2);
        } else {
            Logger.i(TAG,  "img is null, just return");
        }
    }

    @Override
    public void initViews() {
        if (EfixPatchProxy.proxyNoArgs(this, 2304).intercepted) {
            return;
        }
        // cardType must be set before the mask view is built, because CameraMaskView takes it in
        // its constructor.
        initCardType();
        container = findViewById(R.id.cl_scan_container);
        maskView = new CameraMaskView(this, cardType);
        // Index 1 puts the mask just above the container's first child in drawing order, and -1,
        // -1 make it match the parent in both directions.
        container.addView(maskView, 1, new ConstraintLayout.LayoutParams(-1, -1));
        tipText = findViewById(R.id.scan_tip_text);
        cameraPreView = findViewById(R.id.ocrcamera);
        cameraPreView.setGetOcrResultListener(this);
        localImageButton = findViewById(R.id.tv_local_pick_btn);
        ImageView close = findViewById(R.id.iv_cancel_close_card_ocr);
        close.setOnClickListener(this);

        try {
            // The close button's top margin is set to the safe top inset so it stays clear of any
            // screen cutout. If this fails, the close button and the tip text are hidden instead.
            int top = NotchUtils.getSafeTopInset(this);
            ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) close.getLayoutParams();
            layoutParams.setMargins(0, top, 0, 0);
            close.setLayoutParams(layoutParams);
        } catch (Exception e) {
            NullSafeOps.safeSetImageVisibility(close, View.GONE);

            tipText.setVisibility(View.GONE);

            Logger.e(TAG, e);
        }

        // The local image button stays hidden unless this flag is on; it defaults to false.
        boolean enableLocalImage = AbTest.isTrue("ab_card_ocr_local_img_5050", false);
        localImageButton.setVisibility(enableLocalImage ? View.VISIBLE : View.GONE);
        localImageButton.setOnClickListener(this);

        if (cardType == IdentifyType.IDENTITY_CARD_TYPE) {
            NullSafeOps.safeSetText(tipText, "扫描身份证");
            maskView.setText("将身份证人像面置于扫描区域内");
        }
    }

    @Override
    public void applyStatusBarColor(int color) {
        if (EfixPatchProxy.proxyOneArg(color, this, 2270).intercepted) {
            return;
        }
        Window window = getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.getDecorView()
            .setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
    }

    /**
     * Empty strings and non-positive codes leave the message fields at their defaults, and type is
     * always 3. For example, a back-key call with null, null, 1000 sends error_code 1000 with no
     * name or id, while a successful scan passes 0 and leaves error_code at 0.
     */
    public void notifyIdentifyResult(String name, String id_number, int error_code, final String source) {
        if (EfixPatchProxy.proxyFourArgs(name, id_number, error_code, source, this, 2282).intercepted) {
            return;
        }
        IdentifyMessage message = new IdentifyMessage();

        if (!TextUtils.isEmpty(name)) {
            message.name = name;
        }

        if (!TextUtils.isEmpty(id_number)) {
            message.id_number = id_number;
        }

        if (error_code > 0) {
            message.error_code = error_code;
        }
        message.type = 3;

        JsonMessage jsonMessage = new JsonMessage("h5_post_notification");
        try {
            jsonMessage.data.put("data", message);
            MessageCenter2.getInstance().sendMessage(jsonMessage);
            if (ocrManager != null && ocrManager.getReporter() != null) {
                // The reporter gets the card code, the source and a joined string; with null
                // inputs the string reads "null, null".
                ocrManager.getReporter().report(cardType.getCode(), source, name + ", " + id_number);
            }
        } catch (Exception e) {
            Logger.e(TAG,  NullSafeOps.safeExceptionMessage(e));
        }
    }

    @Override
    public boolean isFloatingEnabled() {
        return false;
    }

    /**
     * Later calls do nothing once the manager exists, so the callback and startRecognize are set
     * up only once.
     */
    public void startOcr() {
        if (EfixPatchProxy.proxyNoArgs(this, 2278).intercepted) {
            return;
        }
        if (ocrManager == null) {
            ocrManager = new AlmightyOcrManager();
            ocrManager.setResultCallback(new AlmightyOcrManager.OcrResultCallback() {
                // Runs on the UI thread. Type 2 results that are not OK, and results missing a
                // name or id, re-enable the preview and show a toast; only a complete result
                // notifies and finishes the activity.
                private void handleFrameResult(int type, IdentityResult identityResult) {
                    if (type == 2 &&
                            identityResult.getStatus() != ResultCode.OK) {
                        ToastUtil.showShort("识别失败，请重新扫描");
                        // onImageFrame sets the stopping flag before each recognition, so each
                        // failure path clears it again to let the preview send new frames.
                        cameraPreView.setOcrStopping(false);
                        return;
                    }

                    if (identityResult.getName() != null && identityResult.getId() != null) {
                        notifyIdentifyResult(identityResult.getName().getText(), identityResult.getId().getText(), 0, "success");
                        finish();
                    } else {
                        cameraPreView.setOcrStopping(false);
                        ToastUtil.showShort("识别失败，请重新扫描");
                    }
                }

                @Override
                public void onFrameResult(final IdentityResult identityResult, final int type) {
                    // A null result, or a type 1 result that is not OK, is dropped quietly on the
                    // calling thread, with no toast and no UI-thread hop.
                    if (identityResult == null) {
                        cameraPreView.setOcrStopping(false);
                        return;
                    }
                    if (identityResult.getStatus() != ResultCode.OK &&
                            type == 1) {
                        cameraPreView.setOcrStopping(false);
                        return;
                    }

                    runOnUiThread(() -> handleFrameResult(type, identityResult));
                }

                @Override
                public void onRecognizeFinished(final boolean success, final String path, final OcrType type) {
                    // Skipped after destroy so that no dialog is posted to a dead activity.
                    if (isDestroyed()) {
                        return;
                    }
                    runOnUiThread(() -> showRetryDialog(success, path, type));
                }

                private void showRetryDialog(boolean success, final String path, final OcrType type) {
                    // The mask is hidden before the success check, so it is gone after every
                    // finished recognition, successful or not.
                    hideMask();
                    String msg = "网络不太顺畅，请稍后重试";
                    if (success) {
                        return;
                    }
                    StandardNormalDialog dialog = new StandardNormalDialog();
                    dialog.setContent(msg, null,
                            "重试", "手动输入");
                    dialog.setListener(new StandardNormalDialog.NormalDialogListener() {
                        @Override
                        public boolean onConfirm() {
                            showScanLoadingTip();
                            // Retry reruns recognition on the same path and OCR type that the
                            // manager reported.
                            ocrManager.doRecognize(path, type);
                            return true;
                        }

                        @Override
                        public boolean onCancel() {
                            // Cancel reports failure with code 1000 and the fail source, then
                            // closes the scanner.
                            notifyIdentifyResult(null, null, 1000, "fail");
                            finish();
                            return true;
                        }
                    });

                    dialog.show(getSupportFragmentManager(), "OcrRetryDialog");

                }
            });
            // Defaults the type when initViews has not yet set it, so getCode and toOcrType below
            // are not called on null.
            if (cardType == null) {
                cardType = IdentifyType.IDENTITY_CARD_TYPE;
            }
            ocrManager.startRecognize(cardType.getCode(), cardType.toOcrType());
            showScanLoadingTip();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_scan_card_ocr;
    }

    @Override
    public Rect getCropRect(int srcWidth, int srcHeight, int rotation) {
        PatchResult patchResult = EfixPatchProxy.proxyThreeArgs(srcWidth, srcHeight, rotation, this, 2326);
        if (patchResult.intercepted) {
            return (Rect) patchResult.result;
        }

        Rect frame = maskView.getDetectArea();
        Rect cropRect = new Rect(frame);

        if (rotation == 90) {
            Rect previewRect = new Rect();
            maskView.checkGlobalVisible(previewRect);
            Rect canvasRect = new Rect();
            canvasRect.right = srcHeight;
            canvasRect.bottom = srcWidth;
            cropRect = PhotoUtils.computeFitRect(previewRect, frame, canvasRect);
        }

        return cropRect;
    }

    @Override
    public boolean needCreatePhoneOcr() {
        return false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (EfixPatchProxy.proxyThreeArgs(requestCode, resultCode, data, this, 2259).intercepted) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks are ignored, and only request code 10003 is handled.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 10003) {
            String path = getPathFromIntent(data);
            if (!TextUtils.isEmpty(path)) {
                processPickedPath(path);
            } else {
                Logger.i(TAG,  "get photo failed");
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (EfixPatchProxy.proxyNoArgs(this, 2318).intercepted) {
            return;
        }
        // The back key notifies with code 1000 and the press source before the default back
        // handling closes the activity.
        notifyIdentifyResult(null, null, 1000, "press");
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (EfixPatchProxy.proxyOneArg(v, this, 2310).intercepted) {
            return;
        }
        // Taps arriving within the throttle window are discarded, so a double tap cannot notify
        // twice or open two pickers.
        if(ClickThrottle.isThrottled()){
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.iv_cancel_close_card_ocr) {
            notifyIdentifyResult(null, null, 1000, "back");
            finish();
        } else if (viewId == R.id.tv_local_pick_btn) {
            requestPermissionAndPick();
        }
    }

    @Override
    public void onCreate(Bundle saveInstanceState) {
        if (EfixPatchProxy.proxyOneArg(saveInstanceState, this, 2288).intercepted) {
            return;
        }
        super.onCreate(saveInstanceState);
        // Starts OCR after the base onCreate, so the manager and its callback exist before any
        // frame arrives.
        startOcr();
    }

    @Override
    public void onDestroy() {
        if (EfixPatchProxy.proxyNoArgs(this, 2368).intercepted) {
            return;
        }
        super.onDestroy();
        // The manager is released only if startOcr created it.
        if (ocrManager != null) {
            ocrManager.release();
        }
    }

    @Override
    public boolean isRecognizing() {
        return true;
    }

    @Override
    public void onImageFrame(final byte[] imageData, final ImageType imageType, final int width, final int height,
                             final Rect cameraCropRect, int rotation, final int triggerMode) {
        if (EfixPatchProxy.proxyArgs(new Object[]{imageData, imageType, width, height, cameraCropRect, rotation, triggerMode}, this, 2322).intercepted) {
            return;
        }
        // Frames that arrive before the manager exists are dropped. Otherwise the preview is
        // marked as stopping before the frame is handed over, and the result callbacks clear that
        // mark on failure.
        if (ocrManager != null) {
            cameraPreView.setOcrStopping(true);
            ocrManager.recognizeFrame(imageData, imageType, width, height, cameraCropRect, rotation, triggerMode);
        }
    }


}
