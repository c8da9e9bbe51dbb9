/*
 * Reports an image upload's result: a cosUrl, or an error message.
 */
package com.dorridex.station;

public interface UploadImageListener {
    void onUploadSuccess(String cosUrl);
    void onUploadFailed(String errorMessage);
}
