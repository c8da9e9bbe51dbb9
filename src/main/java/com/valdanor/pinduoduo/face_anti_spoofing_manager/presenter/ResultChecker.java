/*
 * Submits the captured flash images for the server's liveness verdict. submitCheck builds a
 * LivenessRequest from the shared config, the ticket, the extra params and the image lists of the
 * FlashImageBundle, then passes itself to requestUploadUrl. The model answers through onUploadUrl
 * with a verdict or through onUploadError. Each outcome is mapped to a CheckCallback call or a
 * dialog code. The listener gets an attempt number derived from the configured action count and
 * the current totalCount.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ErrorCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ImageInfo;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.LivenessRequest;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.UploadUrlCallback;
import com.valdanor.pinduoduo.faceantispoofing.data.FlashImageBundle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResultChecker extends BasePresenter implements UploadUrlCallback {
    private final String url;
    private final FlashImageBundle checkData;

    public ResultChecker(String url, FlashImageBundle data, PresenterConfig config, CheckCallback callback) {
        super(config, callback);
        this.url = url;
        this.checkData = data;
    }

    @Override
    protected String getTag() {
        return "FaceAntiSpoofing.ResultChecker";
    }

    public void submitCheck() {
        if (listener != null) {
            listener.onReady();
        }
        Logger.i("FaceAntiSpoofing.ResultChecker", "upload file success, url is : " + url);
        LivenessRequest request = new LivenessRequest();
        request.appId = appId;
        request.actionType = config.lastActionType;
        request.sourceType = "2";
        request.url = url;
        request.ticket = getTicket();
        request.flowId = config.flowId;
        // Works on a copy of the extra params, so adding min_face_ratio and the model version
        // leaves the DetectConfig's map unchanged.
        Map<String, Object> extraParams = new HashMap<>(params.getExtraParams());
        float minRatio = config.minFaceRatio;
        // Only a ratio strictly between 0 and 1 is sent, so the initial 0 from PresenterConfig is
        // left out.
        if (minRatio > 0 && minRatio < 1) {
            NullSafeOps.safeMapPut(extraParams, "min_face_ratio", minRatio);
        }
        boolean isActive = config.listener != null && config.listener.isActive();
        int faceModelVersion = isActive ? 3 : 2;
        NullSafeOps.safeMapPut(extraParams, "face_detection_model_version", faceModelVersion);
        request.extraParams = JSONFormatUtils.toJson(extraParams);
        ImageInfo info = new ImageInfo();
        info.flashImageList = checkData.flashImages;
        // featureMap and indexMap are read with the same three keys. The indexMap entries fill the
        // unqualified lists.
        info.brightnessList = (List) NullSafeOps.safeMapGet(checkData.featureMap, "brightness_list");
        info.occlusionList = (List) NullSafeOps.safeMapGet(checkData.featureMap, "occlusion_list");
        info.angleList = (List) NullSafeOps.safeMapGet(checkData.featureMap, "angle_list");
        info.unqualifiedBrightnessList = (List) NullSafeOps.safeMapGet(checkData.indexMap, "brightness_list");
        info.unqualifiedOcclusionList = (List) NullSafeOps.safeMapGet(checkData.indexMap, "occlusion_list");
        info.unqualifiedAngleList = (List) NullSafeOps.safeMapGet(checkData.indexMap, "angle_list");
        request.imageInfo = JSONFormatUtils.toJson(info);
        settings.requestUploadUrl(request, this);
    }

    @Override
    public void onUploadUrl(UploadUrlResponse response) {
        // After release nothing is reported, not even to the listener.
        if (callback == null) return;
        if (listener != null) {
            // Attempt number: for example, actionCount 3 with totalCount 2 gives 3 - 2 + 1 = 2.
            listener.onUploadUrl(response, params.getActionCount() - config.totalCount + 1);
        }
        int result = response.identifyResult;
        String ticket = response.ticket;
        int rejectCode = response.rejectCode;
        Logger.i("FaceAntiSpoofing.ResultChecker", "upload url success, code is :" + result);
        // identifyResult 1 counts as success and passes the returned ticket on. Any other value is
        // a failure whose dialog depends on rejectCode.
        if (result == 1) {
            ((CheckCallback) callback).onCheckSuccess(ticket);
        } else {
            Logger.i("FaceAntiSpoofing.ResultChecker", "detect face fail, reject code is : " + rejectCode);
            // The default is dialog 20007 with DETECT_FAIL. rejectCode 1001 switches to 20002 with
            // REQUEST_TOO_MANY_TIMES and 3004 to 20011 with ID_ERROR. 5001, 5002, 6001 and 6002
            // change only the code, to 20010, and keep DETECT_FAIL.
            int code = 20007;
            ErrorCode detectFail = ErrorCode.DETECT_FAIL;
            if (rejectCode == 1001) {
                code = 20002;
                detectFail = ErrorCode.REQUEST_TOO_MANY_TIMES;
            } else if (rejectCode == 5001 || rejectCode == 5002 || rejectCode == 6002 || rejectCode == 6001) {
                code = 20010;
            } else if (rejectCode == 3004) {
                code = 20011;
                detectFail = ErrorCode.ID_ERROR;
            }
            ((CheckCallback) callback).onCheckFailed();
            ((CheckCallback) callback).showDialog(code, detectFail, response);
        }
    }

    @Override
    public void onUploadError(boolean local) {
        if (listener != null) {
            listener.onFlag(local, params.getActionCount() - config.totalCount + 1);
        }
        // local selects dialog 20008 with CLIENT_ERROR, and otherwise 20006 with NETWORK_ERROR is
        // shown. Unlike onUploadUrl, the listener is notified even after release.
        if (local) {
            if (callback != null) {
                callback.handleShowDialog(20008, ErrorCode.CLIENT_ERROR);
            }
        } else {
            Logger.i("FaceAntiSpoofing.ResultChecker", "upload url fail");
            if (callback != null) {
                callback.handleShowDialog(20006, ErrorCode.NETWORK_ERROR);
            }
        }
    }

    public interface CheckCallback extends PresenterCallback {

        void onCheckFailed();

        void onCheckSuccess(String ticket);

        void showDialog(int dialog, ErrorCode code, UploadUrlResponse response);
    }
}
