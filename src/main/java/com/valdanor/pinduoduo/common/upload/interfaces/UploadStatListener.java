/*
 * Receives upload statistics: on success, string tags and extras plus long and float metrics; on
 * failure, an error code and message with the metric maps.
 */
package com.valdanor.pinduoduo.common.upload.interfaces;

import java.util.Map;

public interface UploadStatListener {

    void onUploadSuccess(Map<String, String> tags, Map<String, String> extras, Map<String, Long> longValues, Map<String, Float> floatValues);

    void onUploadFailure(int errorCode, String errorMsg, Map<String, String> tags, Map<String, Long> longValues, Map<String, Float> floatValues);
}
