/*
 * Receives the digest result; BaseModel passes null on failure.
 */
package com.valdanor.pinduoduo.face_anti_spoofing_manager.model;

import com.valdanor.pinduoduo.face_anti_spoofing_manager.entity.DigestInfo;

public interface DigestInfoCallback {
    void onDigestInfo(DigestInfo info);
}
