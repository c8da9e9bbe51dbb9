package com.valdanor.pinduoduo.glide.target;

import com.bumptech.glide.load.callback.StringCallback;
import com.bumptech.glide.request.target.SimpleTarget;

/**
 * Receives a downloaded resource (the source file for {@code downloadOnly}); told first when the
 * download starts, with the load's record.
 */
public abstract class DownloadCallback<T> extends SimpleTarget<T> {

    public void onLoadStart(StringCallback record) {
    }
}
