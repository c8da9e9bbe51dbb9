/*
 * Same key routing as the first container, minus the fast-select list. A KeyboardPanel helper is
 * bound to the root view and the edit text. The current keyboard is held in keyboardMode.
 * setKeyboardMode shows letters only for mode 1 and numbers only for mode 0, then calls the
 * helper's show(mode, 0); initView starts in mode 0. Key -6 switches to letters, -2 toggles
 * between the two, and the case key acts only in letter mode. setMobileFastSelect does nothing
 * here.
 */
package com.valdanor.station.uikit.keyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.valdanor.station.R;
import com.valdanor.station.uikit.keyboard.view.BaseKeyboardContainer;

public class StationKeyboardContainerV2 extends BaseKeyboardContainer {

    /**
     * -6 and -2 switch keyboards; other negatives are commands, and non-negative codes are typed
     * as text.
     */
    private static final int NUMBER_TO_ABC = -6;
    private static final int ABC_TO_NUMBER = -2;
    private static final int ABC_CASE = -1;
    private static final int DELETE = -5;
    private static final int HIDE_KEYBOARD = -3;
    private static final int SEARCH_KEY = -4;

    private StationNumberKeyboardView numberKeyboard;
    private StationAbcKeyboardView abcKeyboard;
    private KeyboardEditText editText;
    private KeyboardPanel keyboardHelper;
    /**
     * 0 for numbers and 1 for letters; any other value hides both keyboards.
     */
    private int keyboardMode;

    private CustomEditorActionListener editorActionListener;

    public StationKeyboardContainerV2(@NonNull Context context) {
        this(context, null);
    }

    public StationKeyboardContainerV2(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StationKeyboardContainerV2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private int getKeyboardMode() {
        return keyboardMode;
    }

    private void initView(Context context) {
        View rootView = LayoutInflater.from(context).inflate(R.layout.station_keyboard_layout_v2, this, true);

        numberKeyboard = findViewById(R.id.station_number_keyboard_view);
        abcKeyboard = findViewById(R.id.station_abc_keyboard_view);

        // 键盘事件监听
        numberKeyboard.setOnKeyboardActionListener(keyActionListener);
        abcKeyboard.setOnKeyboardActionListener(keyActionListener);

        // The helper must exist before setKeyboardMode, which calls its show method.
        keyboardHelper = new KeyboardPanel();
        keyboardHelper.init(rootView);
        setKeyboardMode(0);

    }

    @Override
    public void setDoneString(String doneString) {
        numberKeyboard.setDoneString(doneString);
    }

    @Override
    public void setEditText(KeyboardEditText editText) {
        this.editText = editText;
        if (keyboardHelper != null) {
            // The field is also bound to the helper.
            keyboardHelper.bindEditText(editText);
        }
    }

    @Override
    public void setKeyboardMode(int mode) {
        // Stored before the views change, so later key presses read the new mode.
        keyboardMode = mode;
        abcKeyboard.setVisibility(mode == 1 ? View.VISIBLE : View.GONE);
        numberKeyboard.setVisibility(mode == 0 ? View.VISIBLE : View.GONE);

        keyboardHelper.show(mode, 0);
    }

    @Override
    public void setMobileFastSelect(String selectText) {
    }

    @Override
    public void setOnEditorActionCustomListener(CustomEditorActionListener listener) {
        this.editorActionListener = listener;
    }

    private final KeyboardView.OnKeyboardActionListener keyActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            if (editText == null) {
                return;
            }
            Editable editable = editText.getText();
            int start = editText.getSelectionStart();
            switch (primaryCode) {
                case NUMBER_TO_ABC:
                    setKeyboardMode(1);
                    break;
                case ABC_TO_NUMBER:
                    // Toggles the mode. Example: mode 0 goes to 1 and mode 1 goes back to 0.
                    if (getKeyboardMode() == 1) {
                        setKeyboardMode(0);
                    } else {
                        setKeyboardMode(1);
                    }

                    break;
                case ABC_CASE:
                    // In number mode the case key is ignored.
                    if (keyboardMode == 1) {
                        abcKeyboard.toggleCase();
                    }
                    break;
                case DELETE:
                    if (editable != null && editable.length() > 0) {
                        // Deletes the one character before the selection start, if any.
                        if (start > 0) {
                            editable.delete(start - 1, start);
                        }
                    }
                    break;
                case SEARCH_KEY:
                    // Closes the keyboard, then reports IME_ACTION_DONE with a null event.
                    if (editText != null) {
                        editText.dismissKeyboard();
                    }

                    if (editorActionListener != null) {
                        editorActionListener.onEditorAction(editText, EditorInfo.IME_ACTION_DONE, null);
                    }
                    break;
                case HIDE_KEYBOARD:
                    if (editText != null) {
                        editText.dismissKeyboard();
                    }
                    break;
                default:
                    // Inserts the code as one character at the selection start, skipped when there
                    // is no selection.
                    if (editable != null && start >= 0) {
                        editable.insert(start, Character.toString((char) primaryCode));
                    }
                    break;
            }
        }

        @Override
        public void onPress(int keyCode) {
        }

        @Override
        public void onRelease(int keyCode) {
        }

        @Override
        public void onText(CharSequence text) {
        }

        @Override
        public void swipeLeft() {
        }

        @Override
        public void swipeRight() {
        }

        @Override
        public void swipeDown() {
        }

        @Override
        public void swipeUp() {
        }
    };
}
