/*
 * A dialog that offers photo and album choices plus cancel, and reports each tap to a
 * caller-supplied integer callback. Callers set the callback, showOptions and mode through
 * configure, and the other flags through setters, before the view is built, because initView
 * inflates the layout and initViews reads those flags only once. onViewCreated then sends clicks
 * from all six views to onClick. onClick drops throttled taps and maps each view id to a fixed
 * integer code, which one of the static senders passes to resultCallback.
 */
package com.valdanor.station.uikit.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.support.ValueConsumer;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.functional.ConsumerUtil;

public class ChoosePhotoDialog extends StationBaseDialog implements View.OnClickListener {
    private TextView cancelText;
    private TextView photoText;
    private TextView videoText;
    /**
     * Read only in initViews, so changing it after the view exists does not change row visibility.
     */
    private boolean showOptions;
    /**
     * Receives the integer codes from onClick; every delivery goes through
     * ConsumerUtil.acceptIfNonNull.
     */
    private ValueConsumer<Integer> resultCallback;
    private View firstRowView;
    private View secondRowView;
    private View cancelView;
    private boolean backPressable;
    /**
     * When false, taps on tv_cancel_view do nothing at all; only the tv_cancel text both dismisses
     * and reports.
     */
    private boolean dismissOnCancel;
    /**
     * Only the values 1 and 2 change visibility in initViews; any other value leaves showOptions
     * in control.
     */
    private int mode;
    private boolean singleSelect;

    public ChoosePhotoDialog() {
        // If EfixPatchProxy.proxyNoArgs reports intercepted, the constructor returns before the
        // defaults below are set, so the fields keep Java defaults (backPressable false, mode 0).
        if (EfixPatchProxy.proxyNoArgs(this, 2910).intercepted) {
            return;
        }
        showOptions = false;
        backPressable = true;
        dismissOnCancel = false;
        mode = 0;
        singleSelect = false;
    }

    /**
     * Must be called before the view is inflated, since initViews reads showOptions and mode at
     * that point.
     */
    public void configure(ValueConsumer<Integer> consumer, boolean showOptions, int mode) {
        this.resultCallback = consumer;
        this.showOptions = showOptions;
        this.mode = mode;
    }

    /**
     * Changes the code that a tap on tv_photo sends: 6 when set, 1 otherwise.
     */
    public void setSingleSelect(boolean singleSelect) {
        this.singleSelect = singleSelect;
    }

    public void initViews(View view) {
        cancelText = (TextView) view.findViewById(R.id.tv_cancel);
        photoText = (TextView) view.findViewById(R.id.tv_photo);
        videoText = (TextView) view.findViewById(R.id.tv_album);
        firstRowView = view.findViewById(R.id.tv_album_layout);
        secondRowView = view.findViewById(R.id.tv_photos_layout);
        cancelView = view.findViewById(R.id.tv_cancel_view);

        // showOptions sets the base visibility of the two row views; the mode checks below run
        // afterwards and override it.
        if (showOptions) {
            NullSafeOps.safeSetVisibility(firstRowView, View.VISIBLE);
            NullSafeOps.safeSetVisibility(secondRowView, View.VISIBLE);
        } else {
            NullSafeOps.safeSetVisibility(firstRowView, View.GONE);
            NullSafeOps.safeSetVisibility(secondRowView, View.GONE);
        }
        // Mode 1 forces the rows hidden and both texts shown, even when showOptions is true, e.g.
        // configure(cb, true, 1) ends with both rows GONE.
        if (mode == 1) {
            NullSafeOps.safeSetVisibility(firstRowView, View.GONE);
            NullSafeOps.safeSetVisibility(secondRowView, View.GONE);
            videoText.setVisibility(View.VISIBLE);
            photoText.setVisibility(View.VISIBLE);
        }
        // Mode 2 is the reverse of mode 1: the rows are shown and both texts hidden, whatever
        // showOptions is.
        if (mode == 2) {
            NullSafeOps.safeSetVisibility(firstRowView, View.VISIBLE);
            NullSafeOps.safeSetVisibility(secondRowView, View.VISIBLE);
            videoText.setVisibility(View.GONE);
            photoText.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean canBackPressed() {
        // Returns the flag set by setBackPressable, true unless a caller disabled it.
        return this.backPressable;
    }

    public void setBackPressable(boolean backPressable) {
        this.backPressable = backPressable;
    }

    public void setDismissOnCancel(boolean dismissOnCancel) {
        this.dismissOnCancel = dismissOnCancel;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View rootView = layoutInflater.inflate(R.layout.dialog_choose_photo1, viewGroup, false);
        initViews(rootView);
        return rootView;
    }

    /**
     * Sends the same code, 3, as sendDoneResult, so the callback cannot tell the cancel text apart
     * from the cancel-area dismissal.
     */
    private static void sendCancelResult(ValueConsumer<Integer> valueConsumer) {
        valueConsumer.accept(3);
    }

    private static void sendMultiPhotoResult(ValueConsumer<Integer> valueConsumer) {
        valueConsumer.accept(6);
    }

    private static void sendPhotoResult(ValueConsumer<Integer> valueConsumer) {
        valueConsumer.accept(1);
    }

    private static void sendVideoResult(ValueConsumer<Integer> valueConsumer) {
        valueConsumer.accept(2);
    }

    private static void sendFirstRowResult(ValueConsumer<Integer> valueConsumer) {
        valueConsumer.accept(4);
    }

    private static void sendSecondRowResult(ValueConsumer<Integer> valueConsumer) {
        valueConsumer.accept(5);
    }

    private static void sendDoneResult(ValueConsumer<Integer> valueConsumer) {
        valueConsumer.accept(3);
    }

    @Override
    public void onClick(View view) {
        // A tap is ignored completely while ClickThrottle reports throttled, including the
        // dismiss.
        if (ClickThrottle.isThrottled()) {
            return;
        }
        // The dialog is dismissed before the callback runs, so the callback sees an
        // already-dismissing dialog.
        if (view.getId() == R.id.tv_cancel) {
            dismiss();
            ConsumerUtil.acceptIfNonNull(resultCallback, ChoosePhotoDialog::sendCancelResult);
        } else if (view.getId() == R.id.tv_photo) {
            // Photo, album and row taps report a code but do not dismiss; the callback decides
            // whether to close.
            if (singleSelect) {
                ConsumerUtil.acceptIfNonNull(resultCallback, ChoosePhotoDialog::sendMultiPhotoResult);
            } else {
                ConsumerUtil.acceptIfNonNull(resultCallback, ChoosePhotoDialog::sendPhotoResult);
            }
        } else if (view.getId() == R.id.tv_album) {
            ConsumerUtil.acceptIfNonNull(resultCallback, ChoosePhotoDialog::sendVideoResult);
        } else if (view.getId() == R.id.tv_album_layout) {
            ConsumerUtil.acceptIfNonNull(resultCallback, ChoosePhotoDialog::sendFirstRowResult);
        } else if (view.getId() == R.id.tv_photos_layout) {
            ConsumerUtil.acceptIfNonNull(resultCallback, ChoosePhotoDialog::sendSecondRowResult);
        } else if (view.getId() != R.id.tv_cancel_view) {
        } else {
            // Taps on tv_cancel_view dismiss and report 3 only when setDismissOnCancel(true) was
            // called; ids matching none of the views fall through the empty branch above.
            if (dismissOnCancel) {
                dismiss();
                ConsumerUtil.acceptIfNonNull(resultCallback, ChoosePhotoDialog::sendDoneResult);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        if (EfixPatchProxy.proxyTwoArgs(view, bundle, this, 2914).intercepted) {
            return;
        }
        super.onViewCreated(view, bundle);
        // Relies on initViews having filled all six fields; a missing view id in the layout would
        // leave a field null here.
        this.videoText.setOnClickListener(this);
        this.photoText.setOnClickListener(this);
        this.cancelText.setOnClickListener(this);
        this.firstRowView.setOnClickListener(this);
        this.secondRowView.setOnClickListener(this);
        this.cancelView.setOnClickListener(this);
    }
}
