/*
 * Inflates a horizontal fast-select list plus number and letter keyboards, starting on numbers.
 * One listener routes both keyboards' key presses into the bound KeyboardEditText. Negative codes
 * are commands: case toggle, keyboard switch, hide, search and delete. Any other code is inserted
 * as a character at the selection start. setEditText must be called before keys have any effect;
 * it also hands the field to the fast-select adapter.
 */
package com.valdanor.station.uikit.keyboard;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.station.R;
import com.valdanor.station.uikit.keyboard.view.BaseKeyboardContainer;

public class StationKeyboardContainer extends BaseKeyboardContainer {

    /**
     * Key codes sent by the keyboards' keys; the default branch inserts any code not listed here
     * as text.
     */
    private static final int ABC_CASE = -1;
    private static final int NUMBER_CHANGE = -2;
    private static final int HIDE_KEYBOARD = -3;
    private static final int SEARCH_KEY = -4;
    private static final int DELETE = -5;

    private StationNumberKeyboardView numberKeyboard;
    private StationAbcKeyboardView abcKeyboard;
    private RecyclerView recyclerView;
    private KeyboardEditText editText;
    private FastSelectAdapter adapter;
    private CustomEditorActionListener editorActionListener;

    /**
     * Only onKey does anything; press, release, text and swipe callbacks are ignored.
     */
    private final KeyboardView.OnKeyboardActionListener keyActionListener = new KeyboardView.OnKeyboardActionListener() {
        @Override
        public void onKey(int primaryCode, int[] keyCodes) {
            if (editText == null) {
                return;
            }
            Editable editable = editText.getText();
            // Can be -1 with no selection, which the insert branch checks for.
            int start = editText.getSelectionStart();
            switch (primaryCode) {
                case ABC_CASE:

                    abcKeyboard.toggleCase();
                    break;
                case DELETE:
                    if (editable != null && editable.length() > 0) {
                        // Removes the single character before the selection start. Example: "abc"
                        // with the cursor at 2 becomes "ac".
                        if (start > 0) {
                            editable.delete(start - 1, start);
                        }
                    }
                    break;
                case SEARCH_KEY:
                    // Closes the keyboard first, then reports IME_ACTION_DONE with a null event,
                    // unlike the FastSelect event sent by the delete view.
                    if (editText != null) {
                        editText.dismissKeyboard();
                    }

                    if (editorActionListener != null) {
                        editorActionListener.onEditorAction(editText, EditorInfo.IME_ACTION_DONE, null);
                    }
                    break;
                case NUMBER_CHANGE:
                    // Toggles by the letter keyboard's current visibility; exactly one keyboard
                    // stays visible.
                    if (abcKeyboard.getVisibility() == View.VISIBLE) {
                        abcKeyboard.setVisibility(View.GONE);
                        numberKeyboard.setVisibility(View.VISIBLE);

                    } else {
                        abcKeyboard.setVisibility(View.VISIBLE);
                        numberKeyboard.setVisibility(View.GONE);
                    }
                    break;
                case HIDE_KEYBOARD:

                    if (editText != null) {
                        editText.dismissKeyboard();
                    }
                    break;
                default:
                    if (editable != null && start >= 0) {
                        // The code becomes one character. Example: 97 inserts "a" at the cursor.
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

    public StationKeyboardContainer(@NonNull Context context) {
        this(context, null);
    }

    public StationKeyboardContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public StationKeyboardContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        // Inflated with this view as the attached parent.
        LayoutInflater.from(context).inflate(R.layout.station_keyboard_layout, this, true);
        recyclerView = findViewById(R.id.rv_keyboard_mobile_fast_select);

        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        adapter = new FastSelectAdapter();
        recyclerView.setAdapter(adapter);

        // 初始化自定义数字键盘
        numberKeyboard = findViewById(R.id.station_number_keyboard_view);
        // Numbers are visible at start and letters are hidden.
        numberKeyboard.setVisibility(View.VISIBLE);

        abcKeyboard = findViewById(R.id.station_abc_keyboard_view);
        abcKeyboard.setVisibility(View.GONE);

        // 键盘事件监听
        numberKeyboard.setOnKeyboardActionListener(keyActionListener);
        abcKeyboard.setOnKeyboardActionListener(keyActionListener);
    }

    @Override
    public void setDoneString(String doneString) {
        numberKeyboard.setDoneString(doneString);
    }

    @Override
    public void setEditText(KeyboardEditText editText) {
        this.editText = editText;
        if (adapter != null) {
            adapter.setTargetEdit(editText);
        }

    }

    @Override
    public void setKeyboardMode(int mode) {
        // 0 shows numbers; any other value shows letters.
        if (mode == 0) {
            abcKeyboard.setVisibility(View.GONE);
            numberKeyboard.setVisibility(View.VISIBLE);
        } else {
            abcKeyboard.setVisibility(View.VISIBLE);
            numberKeyboard.setVisibility(View.GONE);
        }
    }

    @Override
    public void setMobileFastSelect(String selectText) {
        // INVISIBLE keeps the list's space in the layout.
        recyclerView.setVisibility(INVISIBLE);

        View deleteView = findViewById(R.id.rl_special_delete);

        NullSafeOps.safeSetVisibility(deleteView, VISIBLE);

        deleteView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editorActionListener != null) {
                    // The FastSelect event lets the listener tell this click apart from the search
                    // key's null event; its position stays 0.
                    editorActionListener.onEditorAction(editText, EditorInfo.IME_ACTION_DONE, new FastSelect());
                }
            }
        });
    }

    @Override
    public void setOnEditorActionCustomListener(CustomEditorActionListener listener) {
        this.editorActionListener = listener;
    }
}
