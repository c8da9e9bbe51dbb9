/*
 * A full-screen text-entry dialog with a title, a live character counter and cancel, confirm,
 * clear and close buttons. Callers chain the setters (title, initial text, button texts, max
 * length, listener) before the view is built, because initView calls populateViews once to copy
 * those values into the views. The dialog is its own TextWatcher: onTextChanged rewrites the
 * counter, and afterTextChanged recolours it when the length passes maxLength. Confirm hands the
 * text to InputListener without dismissing, cancel dismisses and then notifies, and the back key
 * and close view dismiss directly.
 */
package com.valdanor.station.uikit.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.util.ClickThrottle;
import com.valdanor.station.R;

public class InputDialog extends StationBaseDialog implements TextWatcher, View.OnClickListener {
    private String title;
    private String initialText;
    private String cancelText;
    private String confirmText;
    private TextView cancelButton;
    private TextView confirmButton;
    private TextView titleView;
    private TextView countView;
    private TextView maxCountView;
    private EditText inputField;
    private TextView clearButton;
    private View closeButton;
    private InputListener listener;
    /**
     * Only controls the counter colour, the hint and the max label; the text itself is not trimmed
     * to this length anywhere here.
     */
    private int maxLength;

    public InputDialog() {
        // If intercepted, maxLength stays 0, so any non-empty text counts as over the limit.
        if (EfixPatchProxy.proxyNoArgs(this, 2913).intercepted) {
            return;
        }
        maxLength = 200;
    }

    /**
     * Must run after initView has found the views, and uses the setter values as they are at that
     * moment.
     */
    private void populateViews() {
        NullSafeOps.safeSetText(titleView, title);
        NullSafeOps.safeSetText(cancelButton, cancelText);
        NullSafeOps.safeSetText(confirmButton, confirmText);
        NullSafeOps.safeSetText(countView, String.valueOf(NullSafeOps.safeStringLength(initialText)));
        NullSafeOps.safeSetText(maxCountView, String.valueOf(maxLength));
        // The text is set before the watcher is attached, so this setText does not trigger
        // onTextChanged; the counter is filled explicitly above.
        inputField.setText(initialText);
        inputField.setHint(SafeCalls.formatSafely("选填，最多填写%d个字", Integer.valueOf(maxLength)));
        inputField.addTextChangedListener(this);
        // Sets the counter colour for the prefilled text.
        afterTextChanged(inputField.getText());
        // Places the cursor after the prefilled text, e.g. at index 5 for "hello".
        Selection.setSelection(inputField.getText(), inputField.getText().length());
    }

    public InputDialog setListener(InputListener inputListener) {
        listener = inputListener;
        return this;
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Compares the current length with maxLength: with 200, a 201-character text gets the
        // first colour, while exactly 200 keeps the second.
        if ((inputField.getText().length()) > maxLength) {
            countView.setTextColor(SafeCalls.parseColorSafely("#E53B43"));
        } else {
            countView.setTextColor(SafeCalls.parseColorSafely("#3D000000"));

        }
    }

    public InputDialog setTitle(String title) {
        this.title = title;
        return this;
    }

    @Override
    public void beforeTextChanged(CharSequence text, int start, int count, int after) {
    }

    /**
     * Null becomes an empty string, so the counter starts at 0 rather than depending on null
     * handling.
     */
    public InputDialog setInitialText(String text) {
        if (text == null) {
            initialText = "";
        } else {
            initialText = text;
        }
        return this;
    }

    public InputDialog setButtonTexts(String cancel, String confirm) {
        cancelText = cancel;
        confirmText = confirm;
        return this;
    }

    /**
     * Read when the views are populated and again on each text change, so it should be set before
     * the dialog is shown for the hint to match.
     */
    public InputDialog setMaxLength(int length) {
        maxLength = length;
        return this;
    }

    @Override
    public View initView(LayoutInflater layoutInflater, ViewGroup viewGroup) {
        View rootView = layoutInflater.inflate(R.layout.input_dialog, viewGroup, false);
        titleView = rootView.findViewById(R.id.tv_edit_title);
        clearButton = rootView.findViewById(R.id.tv_btn_clear);
        countView = rootView.findViewById(R.id.tv_input_count);
        maxCountView = rootView.findViewById(R.id.tv_max_input_count);
        cancelButton = rootView.findViewById(R.id.tv_btn_cancel);
        confirmButton = rootView.findViewById(R.id.tv_btn_confirm);
        inputField = rootView.findViewById(R.id.et_input);
        closeButton = rootView.findViewById(R.id.input_dialog_close_view);
        clearButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
        populateViews();
        return rootView;
    }

    @Override
    public void onClick(View view) {
        if (ClickThrottle.isThrottled()) {
            return;
        }
        if (view.getId() == R.id.tv_btn_clear) {
            // Clearing the Editable fires the watcher, which resets the counter to 0 and the
            // colour to the normal one.
            inputField.getText().clear();
        } else if (view.getId() == R.id.tv_btn_cancel) {
            // Cancel dismisses first and then calls onCancel, so the listener runs after the
            // dismiss request.
            dismiss();
            InputListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onCancel(view);
            }
        } else if (view.getId() == R.id.tv_btn_confirm) {
            // Confirm does not dismiss; the listener receives this dialog so it can validate the
            // text and dismiss it itself.
            InputListener currentListener = listener;
            if (currentListener != null) {
                currentListener.onConfirm(view, inputField.getText().toString(), this);
            }
        } else if (view.getId() == R.id.input_dialog_close_view) {
            // The close view dismisses without notifying the listener.
            dismiss();
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        if (EfixPatchProxy.proxyOneArg(bundle, this, 2916).intercepted) {
            return;
        }
        super.onCreate(bundle);
        // Sets the style before the dialog is created, so getTheme() in onCreateDialog returns
        // R.style.Dialog.
        setStyle(STYLE_NO_TITLE, R.style.Dialog);
    }

    @Override
    public Dialog onCreateDialog(Bundle bundle) {
        Dialog dialog = new Dialog(getActivity(), getTheme()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent keyEvent) {
                // Both the down and the up events of the back key reach here and each calls
                // dismiss, and the event is still passed on to super.
                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    InputDialog.this.dismiss();
                }
                return super.dispatchKeyEvent(keyEvent);
            }
        };
        Window window = dialog.getWindow();
        if (window != null) {
            // Full-screen and centred.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            window.setGravity(Gravity.CENTER);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // setStatusBarColor requires FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS to take effect.
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                // Status-bar colour is applied only on API 21 and above, where
                // Window.setStatusBarColor exists.
                window.setStatusBarColor(getResources().getColor(R.color.black_80));
            }
        }
        // This line runs outside the null check above, so it relies on the window being non-null.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        return dialog;
    }

    @Override
    public void onTextChanged(CharSequence text, int start, int before, int count) {
        // Runs on every edit, rewriting the count from the field's current length and re-showing
        // maxLength.
        NullSafeOps.safeSetText(countView, String.valueOf(inputField.getText().length()));
        NullSafeOps.safeSetText(maxCountView, String.valueOf(maxLength));
    }

    /**
     * Both callbacks have empty defaults, so an implementer overrides only the ones it needs;
     * onConfirm is the only way to read the entered text.
     */
    public interface InputListener {
        /**
         * Called when cancel button is clicked
         *
         * @param view the clicked view
         */
        default void onCancel(View view) {
        }

        /**
         * Called when confirm button is clicked
         *
         * @param view  the clicked view
         * @param input the user input text
         * @param dialog the dialog instance
         */
        default void onConfirm(View view, String input, InputDialog dialog) {
        }
    }
}
