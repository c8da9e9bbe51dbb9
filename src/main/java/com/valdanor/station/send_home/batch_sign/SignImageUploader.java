/*
 * Turns a package's sign image into a locally saved, compressed file, records each step in
 * BatchSignStore, and later uploads the saved file and reports the outcome. processSignImage hands
 * the image to ImageUploader2, which calls back once with a processed path and once with
 * compressed bytes. uploadImage uploads the file at the package's savePath and handles the result
 * on the UI thread. Every step writes the package back to the store with 0, 1 or 2 as the second
 * argument and stores "fail" in uploadUrl when the result is empty. Callbacks collected by
 * addCallback are shared state: each upload outcome, including a rejected one, is sent to all of
 * them before the list is emptied.
 */
package com.valdanor.station.send_home.batch_sign;

import android.text.TextUtils;

import com.tencent.mars.xlog.PLog;
import com.valdanor.core.ab.AbTest;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.TimeStamp;
import com.valdanor.pinduoduo.support.SafeInvoker;
import com.valdanor.station.ImageUtils;
import com.valdanor.station.biztools.image.ImageItem2;
import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.biztools.image.UploadReporter;
import com.valdanor.station.functional.ResultCallback;
import com.valdanor.station.send_home.SendHomeData.PackageItem;
import com.valdanor.station.util.storage.SceneType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SignImageUploader {
    private static String TAG = "CacheImageTools";

    /**
     * Created lazily and then reused, so the compress flag passed by whichever of processSignImage
     * (true) or uploadImage (needCompress) runs first stays fixed for later calls.
     */
    private ImageUploader2 imageProcessor;

    /**
     * Filled by addCallback and drained by notifyPending; entries are not tied to a particular
     * package.
     */
    private List<ResultCallback<Boolean>> pendingCallbacks = new ArrayList<>();

    // 1001: upload failed, 1002: image or local path invalid
    private UploadErrorCallback errorListener = new UploadErrorCallback() {
        @Override
        public void reportError(String waybillCode, String packageId, int errorCode) {
            // Worked mapping: 1001 gives "3", 1002 gives "6", any other code gives "1"; the scene
            // is always reported as "15".
            UploadReporter.reportUploadResult(errorCode == 1001 ? "3" : (errorCode == 1002 ? "6" : "1"), waybillCode, "15", packageId);
        }
    };

    /**
     * Skips null entries and sends the same flag to every waiting callback. The list is then
     * cleared, so a callback registered later waits for the next outcome.
     */
    private void notifyPending(boolean success){
        Iterator<ResultCallback<Boolean>> iterator = NullSafeOps.safeListIterator(pendingCallbacks);
        while(iterator.hasNext()){
            ResultCallback<Boolean> callback = iterator.next();
            SafeInvoker.acceptIfPresent(callback, callback1 -> acceptValue(success, callback1));
        }
        pendingCallbacks.clear();
    }

    private void postUploadResult(PackageItem targetPackage, ResultCallback<Boolean> callback, String uploadPath){
        // The empty string is only a payload for acceptOnUiThread and is ignored. Hopping threads
        // here keeps store writes and callbacks on the UI thread.
        SafeInvoker.acceptOnUiThread("", s -> handleUploadResult(uploadPath, targetPackage, callback, s));
    }

    /**
     * The order is: record the URL or "fail", persist with 2, notify the direct callback, notify
     * the pending callbacks, then reset signState. Listeners therefore see the package with
     * signState still set.
     */
    private void handleUploadResult(String uploadPath, PackageItem targetPackage, ResultCallback<Boolean> callback, String s){
        if(!TextUtils.isEmpty(uploadPath)){
            if (targetPackage != null) {
                targetPackage.uploadUrl = uploadPath;
                BatchSignStore.getInstance().updateOrAddPackage(targetPackage, 2);
            }
            SafeInvoker.acceptIfPresent(callback, callback1 -> notifySuccess(callback1));
            notifyPending(true);
            if (targetPackage != null) {
                targetPackage.signState = null;
            }
        }else{
            if (targetPackage != null) {
                targetPackage.uploadUrl = "fail";
                BatchSignStore.getInstance().updateOrAddPackage(targetPackage, 2);
            }
            PLog.e(TAG, "上传失败 path:" + uploadPath);
            if(errorListener != null){
                errorListener.reportError(targetPackage.waybillCode, targetPackage.packageId, 1001);
            }
            SafeInvoker.acceptIfPresent(callback, callback1 -> notifyFailure(callback1));
            notifyPending(false);
            if (targetPackage != null) {
                targetPackage.signState = null;
            }
        }
    }

    private static void notifyFailure(ResultCallback<Boolean> callback1) {
        callback1.accept(false);
    }

    private static void notifySuccess(ResultCallback<Boolean> callback1) {
        callback1.accept(true);
    }

    /**
     * Used by uploadImage when there is no local file and the upload never starts.
     */
    private static void notifyRejected(ResultCallback<Boolean> callback1) {
        callback1.accept(false);
    }

    private static void acceptValue(boolean success, ResultCallback<Boolean> callback1) {
        callback1.accept(success);
    }

    /**
     * The file is named from the local timestamp plus ".jpg". The previous savePath file is
     * deleted only after a non-empty new path is returned, so a failed save leaves the old file in
     * place. With a null package the bytes are still saved, but nothing is recorded and the
     * callback is not called.
     */
    private static void saveSignImage(PackageItem targetPackage, ImageSaveCallback imageSaveCallback, byte[] bytes) {
        String saveAbsolutePath = ImageUtils.saveImageToScene(TimeStamp.getRealLocalTimeV2() + ".jpg", bytes, SceneType.BATCH_SIGN_IMAGES, AbTest.isTrue("ab_ensure_unique_file_50200", true));
        if (targetPackage != null) {
            String preSignFilePath = targetPackage.savePath;
            if (!TextUtils.isEmpty(saveAbsolutePath)) {
                ImageUtils.deleteFileAsync(preSignFilePath);
            }
            if (AbTest.isTrue("ab_sign_batch_post_thread_5030", true)) {
                SafeInvoker.acceptOnUiThread("", s -> applySavedImage(targetPackage, saveAbsolutePath, imageSaveCallback, s));
            } else {
                if (!TextUtils.isEmpty(saveAbsolutePath)) {
                    targetPackage.savePath = saveAbsolutePath;
                }
                BatchSignStore.getInstance().updateOrAddPackage(targetPackage, 0);
                if (imageSaveCallback != null) {
                    imageSaveCallback.saveImage(saveAbsolutePath);
                }
            }
        }
    }

    /**
     * On a failed save the old savePath is kept. The package is still persisted with 0, and the
     * callback still receives the empty path.
     */
    private static void applySavedImage(PackageItem targetPackage, String saveAbsolutePath, ImageSaveCallback imageSaveCallback, String s) {
        if (!TextUtils.isEmpty(saveAbsolutePath)) {
            targetPackage.savePath = saveAbsolutePath;
        }
        BatchSignStore.getInstance().updateOrAddPackage(targetPackage, 0);
        if (imageSaveCallback != null) {
            imageSaveCallback.saveImage(saveAbsolutePath);
        }
    }

    /**
     * Whether the flag is on or off, the result is the same as handleSignPath; only the thread
     * differs, since the inline branch runs on whatever thread ImageUploader2 used.
     */
    private void handleCompressedPath(PackageItem targetPackage, String processedPath){
        if (AbTest.isTrue("ab_sign_batch_post_thread_5030", true)) {
            SafeInvoker.acceptOnUiThread("", s -> handleSignPath(processedPath, targetPackage, s));
        } else {
            if (!TextUtils.isEmpty(processedPath)) {
                if (targetPackage != null) {
                    targetPackage.uploadUrl = processedPath;
                    BatchSignStore.getInstance().updateOrAddPackage(targetPackage, 1);
                }
            } else {
                if (targetPackage != null) {
                    targetPackage.uploadUrl = "fail";
                    BatchSignStore.getInstance().updateOrAddPackage(targetPackage, 1);
                }
                PLog.e(TAG, "上传失败 path:" + processedPath);
                if (errorListener != null && targetPackage != null) {
                    errorListener.reportError(targetPackage.waybillCode, targetPackage.packageId, 1001);
                }
            }
        }
    }

    /**
     * Records the processed path with stage 1, or "fail" plus error 1001 when it is empty. No
     * result callbacks are notified here; only uploadImage drives them.
     */
    private void handleSignPath(String processedPath, PackageItem targetPackage, String s) {
        if(!TextUtils.isEmpty(processedPath)){
            if (targetPackage != null) {
                targetPackage.uploadUrl = processedPath;
                BatchSignStore.getInstance().updateOrAddPackage(targetPackage, 1);
            }
        }else{
            if (targetPackage != null) {
                targetPackage.uploadUrl = "fail";
                BatchSignStore.getInstance().updateOrAddPackage(targetPackage, 1);
            }
            PLog.e(TAG, "上传失败 path:" + processedPath);
            if(errorListener != null && targetPackage != null){
                errorListener.reportError(targetPackage.waybillCode, targetPackage.packageId, 1001);
            }
        }
    }

    /**
     * An invalid or null image is reported as 1002 and the method returns, leaving the store
     * untouched and callbacks unnotified.
     */
    public void processSignImage(PackageItem targetPackage, ImageItem2 signImage, ImageSaveCallback imageSaveCallback){
        if (signImage == null || !signImage.isValid()) {
            PLog.e(TAG, "bitmap invalid");
            if(errorListener != null && targetPackage != null){
                errorListener.reportError(targetPackage.waybillCode, targetPackage.packageId, 1002);
            }

            return;
        }
        if (imageProcessor == null) {
            imageProcessor = new ImageUploader2(true);
        }
        imageProcessor.setScene(15);

        // The first lambda receives the processed path and the second receives the compressed
        // bytes. The two steps update different package fields (uploadUrl and savePath)
        // independently.
        imageProcessor.uploadFileCompressed(signImage,
                uploadPath -> handleCompressedPath(targetPackage, uploadPath),
                bytes -> saveSignImage(targetPackage, imageSaveCallback, bytes));
    }

    public void addCallback(ResultCallback<Boolean> callback){
        pendingCallbacks.add(callback);
    }

    /**
     * targetPackage must be non-null because savePath is read at once. The scene argument only
     * appears in the log; the uploader scene is always set to 15.
     */
    public void uploadImage(PackageItem targetPackage, ResultCallback<Boolean> callback, boolean needCompress, String scene){
        // With no saved file the upload is refused: 1002 is reported, false reaches the direct
        // callback and all pending ones, and signState is cleared, mirroring the failure path of
        // handleUploadResult.
        if(TextUtils.isEmpty(targetPackage.savePath)){
            PLog.e(TAG, "path null");
            if(errorListener != null){
                errorListener.reportError(targetPackage.waybillCode, targetPackage.packageId, 1002);
            }
            SafeInvoker.acceptIfPresent(callback, callback1 -> notifyRejected(callback1));
            notifyPending(false);
            if (targetPackage != null) {
                targetPackage.signState = null;
            }
            return;
        }
        PLog.i(TAG, "waybillCode: " + targetPackage.waybillCode + ", uploadImageLocal: "+ targetPackage.savePath  + ", scene: " + scene + ", needCompress: " + needCompress);
        if (imageProcessor == null) {
            imageProcessor = new ImageUploader2(needCompress);
        }

        imageProcessor.setScene(15);

        imageProcessor.uploadPathAsync(targetPackage.savePath, uploadPath -> postUploadResult(targetPackage, callback, uploadPath));
    }

    /**
     * Delegates archiving of the current batch to the shared store, passing the overall success
     * flag and batch id.
     */
    public void notifyUploadState(boolean uploadSuccess, String batchId){
        BatchSignStore.getInstance().archiveCurrentBatch(uploadSuccess, batchId);
    }

    /**
     * Receives the absolute path of the saved image, which is empty when saving failed.
     */
    public interface ImageSaveCallback{
        void saveImage(String absolutePath);
    }

    /**
     * errorType carries 1001 or 1002 as used in this class.
     */
    public interface UploadErrorCallback{
        void reportError(String waybillCode, String packageId, int errorType);
    }
}
