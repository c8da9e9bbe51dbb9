/*
 * Shows a dialog with a title, one text field and confirm and cancel buttons, configured through
 * chained setters. The setters must run before the view is built, because initView calls
 * setupViews once and it reads the stored strings only then. The confirm button is enabled only
 * while the field holds text. Confirming hands the text and the dialog to the listener and does
 * not dismiss, so the listener decides when to close; cancel dismisses directly. The soft keyboard
 * is requested 200 ms after setup on the UI thread.
 */
package com.valdanor.station.scan_component.light.widget;

import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;
import com.valdanor.station.functional.ConsumerUtil;
import com.valdanor.station.uikit.dialog.StationBaseDialog;

public class LightInputDialog extends StationBaseDialog implements TextWatcher, View.OnClickListener {
    private TextView confirmButton;
    private View cancelButton;
    private EditText inputEditText;
    /**
     * Stays null unless setConfirmListener is called; confirm then does nothing.
     */
    private LightInputDialog.OnConfirmListener confirmListener;
    private String initialText;
    private String hintText;
    private String titleText;
    private String subtitleText;
    private TextView titleView;
    public interface OnConfirmListener{
        public void onConfirm(String text, LightInputDialog inputDialog);
    }

    private void setupViews(){
        NullSafeOps.safeSetText(titleView, this.titleText);
        // The subtitle string becomes the confirm button's label.
        NullSafeOps.safeSetText(this.confirmButton, this.subtitleText);
        // The text is set before the watcher is added, so the initial text does not run
        // afterTextChanged and the button keeps its layout state until the first edit.
        this.inputEditText.setText(this.initialText);
        this.inputEditText.setHint(hintText);
        this.inputEditText.addTextChangedListener(this);
        // Puts the caret after the initial text: for "abc" it sits at offset 3.
        Selection.setSelection(this.inputEditText.getText(), this.inputEditText.getText().length());
        this.inputEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean focused) {
            }
        });
        this.inputEditText.requestFocus();
        // The keyboard request runs 200 ms later on the UI thread rather than right away.
        ThreadPool.getInstance().uiTaskDelay(ThreadBiz.Tool, "simpleInputDialog", () -> requestFocusDelayed(), 200);

    }
    private void notifyConfirm(OnConfirmListener confirmListener){
        // Passes the current text and the dialog without dismissing it, so the listener can close
        // it or keep it open.
        confirmListener.onConfirm(this.inputEditText.getText().toString(), this);
    }

    private void requestFocusDelayed() {
        // The cast requires the host activity to be a BaseStationActivity.
        ConsumerUtil.acceptIfNonNull((BaseStationActivity) getActivity(), this::showKeyboard);
    }

    private void showKeyboard(BaseStationActivity activity){
        activity.showKeyboard(getActivity(), this.inputEditText);
    }

    public LightInputDialog setTitleText(String titleText) {
        this.titleText = titleText;
        return this;
    }

    @Override
    public void afterTextChanged(Editable s) {

        // Clearing the field disables confirm, and typing one character enables it again.
        this.confirmButton.setEnabled(!TextUtils.isEmpty(this.inputEditText.getText().toString()));
    }

    public LightInputDialog setHintText(String hintText) {
        this.hintText = hintText;
        return this;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    public LightInputDialog setSubtitleText(String subtitleText) {
        this.subtitleText = subtitleText;
        return this;
    }

    public LightInputDialog setConfirmListener(LightInputDialog.OnConfirmListener confirmListener) {
        this.confirmListener = confirmListener;
        return this;
    }

    @Override
    public View initView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.light_device_input_dialog, container, false);

        // The confirm button uses the id confirm_cancel_button, and onClick matches that same id.
        this.confirmButton = (TextView) view.findViewById(R.id.confirm_cancel_button);
        this.cancelButton = view.findViewById(R.id.cancel_button);
        this.inputEditText = (EditText) view.findViewById(R.id.input_edit_text);
        this.titleView = (TextView) view.findViewById(R.id.tv_title);
        // A missing cancel button is tolerated. The confirm button has no such check and must
        // exist in the layout.
        if (this.cancelButton != null){
            this.cancelButton.setOnClickListener(this);
        }
        this.confirmButton.setOnClickListener(this);

        setupViews();

        return view;
    }

    @Override
    public void onClick(View v) {
        // Clicks that ClickThrottle rejects are dropped for both buttons.
        if (ClickThrottle.isThrottled())
            return;

        if (v.getId() == R.id.cancel_button){
            this.dismissAllowingStateLoss();
        } else if (v.getId() == R.id.confirm_cancel_button){
            ConsumerUtil.acceptIfNonNull(confirmListener, this::notifyConfirm);
        }

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }
}
