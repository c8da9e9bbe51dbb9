/*
 * Receives the upload URL reply, or an error flag that BaseModel sets false only for code 0.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.UploadUrlResponse;

public interface UploadUrlCallback {

    void onUploadUrl(UploadUrlResponse uploadUrlResponse);

    void onUploadError(boolean requestError);
}
