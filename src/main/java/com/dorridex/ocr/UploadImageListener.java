/*
 * Reports an upload's outcome: a URL on success, an error text otherwise.
 */
package com.dorridex.ocr;

public interface UploadImageListener {
    void onUploadSuccess(String url);
    void onUploadFailed(String error);
}
