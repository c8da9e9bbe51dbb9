/*
 * Base for the presenters that drive the liveness flow. The constructor copies the shared
 * PresenterConfig's settings, params, appId, SDK and FasCallback into fields, and keeps the config
 * itself so subclasses can read and change its counters and flags. Subclasses override getTag for
 * logging and report to a PresenterCallback. release drops both callback and listener, so later
 * events do nothing wherever code checks them for null.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.presenter;

import android.text.TextUtils;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.FasCallback;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.config.DetectConfig;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.ErrorCode;
import com.valdanor.pinduoduo.face_anti_spoofing_manager.model.AntiSpoofingModel;
import com.valdanor.pinduoduo.faceantispoofing.FaceAntiSpoofingBaseSdk;

import java.util.Map;

public abstract class BasePresenter {
    protected final PresenterConfig config;
    protected final AntiSpoofingModel settings;
    protected final DetectConfig params;
    protected final String appId;
    protected final FaceAntiSpoofingBaseSdk faceSdk;
    /**
     * listener and callback are not final because release sets them to null, so subclasses must
     * null-check them before each use.
     */
    protected FasCallback listener;
    protected PresenterCallback callback;

    public BasePresenter(PresenterConfig config, PresenterCallback callback) {
        Logger.i(getTag(), "[construct]");
        this.config = config;
        this.callback = callback;
        this.settings = config.settings;
        this.params = config.params;
        this.appId = config.appId;
        this.faceSdk = config.faceSdk;
        this.listener = config.listener;
    }

    protected String getTag() {
        return "FaceAntiSpoofing.PresenterComponent";
    }

    protected String getTicket() {
        // Returns the "ticket" extra param only when the key is present and its value is
        // non-empty, and otherwise an empty string, so callers get "" rather than null.
        Map<String, String> extraParams = params.getExtraParams();
        return extraParams.containsKey("ticket") && !TextUtils.isEmpty((String) NullSafeOps.safeMapGet(extraParams, "ticket")) ? (String) NullSafeOps.safeMapGet(extraParams, "ticket") : "";
    }

    public void release() {
        Logger.i(getTag(), "[release]");
        callback = null;
        listener = null;
    }

    public interface PresenterCallback {
        void handleShowDialog(int ret, ErrorCode code);

        void handleCallbackFailed(ErrorCode code);
    }

}
