/*
 * Stores hint text, a retry listener and a hint drawable id until createView inflates the
 * ViewStub, then copies only the values that were set onto the inflated AbsErrorStateView. Setters
 * therefore have to be called before createView, because later calls only update the stored fields
 * and do not reach a view that was already created.
 */
package com.valdanor.pinduoduo.app_base_ui.widget;

import android.content.Context;
import android.text.TextUtils;
import android.view.ViewStub;

public class ErrorStateInflater implements ErrorStateConfig {
    private String hint;
    private RetryListener retryListener;
    private int hintDrawableResource;
    private Context context;
    private ViewStub viewStub;

    public ErrorStateInflater(Context context, ViewStub viewStub) {
        this.context = context;
        this.viewStub = viewStub;
    }

    @Override
    public void onAttach(Context context) {

    }

    /**
     * Inflating consumes the stub, and by ViewStub rules a second inflate fails. The inflated
     * layout root must be an AbsErrorStateView, or the cast throws ClassCastException.
     */
    public AbsErrorStateView createView() {
        AbsErrorStateView view = (AbsErrorStateView) viewStub.inflate();
        if (!TextUtils.isEmpty(hint)) {
            view.setHint(hint);
        }
        if (retryListener != null) {
            view.setOnRetryListener(retryListener);
        }
        // A resource id of 0 or less counts as unset, which is also the field's default.
        if (hintDrawableResource > 0) {
            view.setHintDrawableResource(hintDrawableResource);
        }
        return view;
    }

    @Override
    public void setHint(String hint) {
        this.hint = hint;
    }

    @Override
    public void setOnRetryListener(RetryListener retryListener) {
        this.retryListener = retryListener;
    }

    @Override
    public void setHintDrawableResource(int resource) {
        this.hintDrawableResource = resource;
    }
}
