/*
 * Uploads one feedback attachment through an ImageUploader2 built with true, using the
 * attachment's key as the upload path and handing the string result to the listener.
 */
package com.valdanor.station.personal.feedback;

import com.valdanor.station.biztools.image.ImageUploader2;
import com.valdanor.station.biztools.image.UploadResultListener;
import com.valdanor.station.personal.feedback.bean.FeedbackAttachment;

public class FeedbackImageUploader {
    private ImageUploader2 imageUploader;

    public FeedbackImageUploader() {
        imageUploader = new ImageUploader2(true);
    }

    public void uploadImage(FeedbackAttachment attachment, UploadResultListener<String> listener) {
        // The scene is set again on every call, so each upload goes out with it.
        imageUploader.setScene(13);
        imageUploader.uploadPath(attachment.getKey(), listener);
    }
}
