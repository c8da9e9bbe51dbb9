/*
 * Extends KeyboardEditText so one field can use either a custom popup keyboard or the system soft
 * input. setEnableCustomKeyboard picks the mode: it swaps the soft-input flag, the touch listener
 * and which focus handler runs. showKeyboard builds the keyboard container on first use from
 * newStyle and doneString, so those setters must be called before the first show or after
 * isSoftKeyboardShown. Editor actions from the custom keyboard go through onCustomEditorAction,
 * which handles fast-select events and then forwards them to the listener set by
 * setOnEditorActionListener.
 */
package com.valdanor.station.uikit.keyboard;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.valdanor.core.log.Logger;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.pinduoduo.threadpool.ThreadBiz;
import com.valdanor.pinduoduo.threadpool.ThreadPool;
import com.valdanor.station.common.appinfo.AppInfo;
import com.valdanor.station.uikit.keyboard.view.BaseKeyboardContainer;

/**
 * 扩展的自定义键盘输入框
 */
public class StationKeyboardEditText extends KeyboardEditText {

    /**
     * Created on the first showKeyboard and cleared by isSoftKeyboardShown.
     */
    private BaseKeyboardContainer keyboardContainer;
    //手机号快捷联想
    public int fastSelectType = 0;
    public String fastSelectText;
    /**
     * Read only when the container is created: true picks StationKeyboardContainerV2.
     */
    private boolean newStyle;
    private KeyPreImeListener keyPreImeListener;
    //启用自定义键盘
    private boolean customKeyboardEnabled;
    private String doneString;
    private FocusChangeListener customFocusListener;
    private OnEditorActionListener editorActionListener;

    public StationKeyboardEditText(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StationKeyboardEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setFocusableInTouchMode(true);
        // Until setEnableCustomKeyboard is called, focus changes are only forwarded to the custom
        // listener.
        setOnFocusChangeListener((view, hasFocus) -> onFocusChangedSimple(view, hasFocus));
        // Applies only on PDA devices whose configuration reports navigation value 2.
        if (AppInfo.isPda() && getResources().getConfiguration().navigation == 2) {
            Logger.i("StationKeyboardEditText", "addTextChangedListener fix keyboard");
            addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Hides any system soft input after each edit while the custom keyboard is in
                    // use.
                    if (customKeyboardEnabled)
                        KeyboardUtil.hideSoftInput(getContext(), StationKeyboardEditText.this);
                }
            });
        }
    }

    private void initKeyboardContainer() {
        if (newStyle) {
            keyboardContainer = new StationKeyboardContainerV2(getContext());
        } else {
            keyboardContainer = new StationKeyboardContainer(getContext());
        }
        if (doneString != null) keyboardContainer.setDoneString(doneString);
        initPopupWindow(keyboardContainer);
        keyboardContainer.setEditText(this);
        // Routes the container's editor actions through onCustomEditorAction instead of straight
        // to the listener.
        keyboardContainer.setOnEditorActionCustomListener((v, actionId, keyEvent) -> onCustomEditorAction(v, actionId, keyEvent));
    }

    private boolean onCustomEditorAction(TextView v, int actionId, KeyEvent keyEvent) {
        // A FastSelect event is stamped with the current fastSelectType. For type 1 the field text
        // becomes fastSelectText, and the keyboard always closes.
        if (keyEvent instanceof FastSelect) {
            ((FastSelect) keyEvent).position = fastSelectType;
            if (fastSelectType == 1) {
                setText(fastSelectText);
            }
            dismissKeyboard();
        }
        if (editorActionListener != null)
            editorActionListener.onEditorAction(v, actionId, keyEvent);
        // The forwarded listener's return value is dropped and false is always returned.
        return false;
    }

    private void onFocusChangedDefault(View view, boolean b) {
        if (customFocusListener != null)
            customFocusListener.focusChange(view, b);
    }

    private void onFocusChangedWithKeyboard(View v, boolean hasFocus) {
        if (hasFocus) {
            // Gaining focus hides the system keyboard. Losing focus posts the dismissal as a UI
            // task rather than running it inline.
            KeyboardUtil.hideSoftInput(getContext(), this);
        } else {
            ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "StationKeyboardEditText#setOnFocusChangeListener", this::dismissKeyboard);
        }
        if (customFocusListener != null)
            customFocusListener.focusChange(v, hasFocus);
    }

    private void onFocusChangedSimple(View v, boolean hasFocus) {
        if (customFocusListener != null)
            customFocusListener.focusChange(v, hasFocus);
    }

    @Override
    protected void showKeyboard() {
        if (keyboardContainer == null) initKeyboardContainer();
        // Mode 0 is set on every show, so a mode left by an earlier session does not carry over.
        keyboardContainer.setKeyboardMode(0);
        if (fastSelectType > 0)
            keyboardContainer.setMobileFastSelect(fastSelectText);
        super.showKeyboard();
    }

    public void setFastSelect(int type, String text) {
        fastSelectType = type;
        fastSelectText = text;
    }

    public void showKeyboard(Context context) {
        if (customKeyboardEnabled)
            showKeyboard();
        else
            KeyboardUtil.showSoftInput(context, this);
    }

    /**
     * Hides both keyboards: the system one right away, the custom popup through a posted UI task.
     */
    public void hideKeyboard(Context context) {
        KeyboardUtil.hideSoftInput(context, this);
        ThreadPool.getInstance().uiTask(ThreadBiz.Tool, "StationKeyboardEditText#hideKeyboard", this::dismissKeyboard);
    }

    /**
     * 恢复原状
     */
    public void isSoftKeyboardShown() {
        // Dismisses and drops the popup, container and scroll target, so the next show rebuilds
        // them from the current newStyle and doneString.
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupWindow = null;
        }
        keyboardContainer = null;
        scrollTarget = null;
    }

    /**
     * With true, both keyboards are hidden and the system soft input is raised. With false, and
     * only if the custom keyboard is not showing, the system one is hidden and the custom keyboard
     * is raised.
     */
    public void toggleKeyboard(boolean use) {
        if (use) {
            hideKeyboard(getContext());
            setEnableCustomKeyboard(false);
            showKeyboard(getContext());
        } else if (!isKeyboardShowing()) {
            KeyboardUtil.hideSoftInput(getContext(), this);
            setEnableCustomKeyboard(true);
            showKeyboard(getContext());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        //保证当软键盘弹出时，按下back按钮关闭输入窗口，而不是输入页面
        if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            // Back closes an open custom keyboard and consumes the key, so the screen itself
            // stays.
            if (this.isKeyboardShowing()) {
                dismissKeyboard();
                return true;
            }
        }
        return super.onKeyDown(keyCode, keyEvent);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // The listener is told about back before the IME sees it, but the event still passes on.
        if (keyPreImeListener != null && keyCode == KeyEvent.KEYCODE_BACK) {
            keyPreImeListener.onKeyPreIme();
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setCustomFocusChangeListener(FocusChangeListener listener) {
        customFocusListener = listener;
    }

    public void setDoneString(String doneString) {
        this.doneString = doneString;
    }

    /**
     * 设置是否启用自定义键盘
     *
     * @param enabled true启用
     */
    public void setEnableCustomKeyboard(boolean enabled) {
        customKeyboardEnabled = enabled;
        if (enabled) {
            SoftInputUtil.disableSoftInput(this);
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent motionEvent) {
                    // A press on a closed keyboard focuses the field and opens it; while it is
                    // open, touches only keep focus. Returning false keeps the default cursor
                    // handling.
                    if (!isKeyboardShowing()) {
                        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                            requestFocus();
                            showKeyboard(getContext());
                        }
                    } else {
                        requestFocus();
                    }
                    return false;
                }
            });
            setOnFocusChangeListener((view, b) -> onFocusChangedWithKeyboard(view, b));
        } else {
            // Clears the touch listener and reverts focus handling to forwarding only.
            SoftInputUtil.enableSoftInput(this);
            setOnTouchListener(null);
            setOnFocusChangeListener((view, b) -> onFocusChangedDefault(view, b));
        }
    }

    public void setKeyPreImeListener(KeyPreImeListener keyPreImeListener) {
        this.keyPreImeListener = keyPreImeListener;
    }

    public interface KeyPreImeListener {
        void onKeyPreIme();
    }

    @Override
    public void setOnEditorActionListener(OnEditorActionListener l) {
        super.setOnEditorActionListener(l);
        // The copy lets onCustomEditorAction forward actions from the custom keyboard as well.
        editorActionListener = l;
    }

    public void setStyleNew(boolean isNew) {
        newStyle = isNew;
    }
}
