/*
 * Wraps an Android EditText as the Lego "input" node and turns numbered style properties into view
 * settings and user events into script calls. applyAttribute and clearAttribute walk the changed
 * property ids and either set the view or restore it. The restore values for hint color, IME
 * options and line height are captured when createEditText builds the view. The listeners
 * installed there read the callback fields only when an event fires, so changing a field takes
 * effect on the next event without re-registering anything. The LegoViewBridge methods let scripts
 * drive focus, the keyboard, the selection and deletion directly.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.content.Context;
import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.core.ab.AbTest;
import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.view.bridge.LegoViewBridge;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTextNode extends TextNode<EditText> implements LegoViewBridge  {

    /**
     * Uses name "input" and type id 30, the same id NodeRegistrar registers this class under.
     */
    static NodeDescription DESCRIPTION = new NodeDescription("input", 30);
    /**
     * Line height read from the freshly built view, restored when property 87 is cleared.
     */
    int lineHeight;
    /**
     * Hint color the view had at creation, restored when property 210 is cleared.
     */
    private int hintColor;
    /**
     * IME options the view had at creation, restored when property 213 is cleared.
     */
    private int imeOptions;
    /**
     * Script run with the current text on an editor action; while null, editor actions run
     * nothing.
     */
    Parser.Node actionNode;
    /**
     * Assigned by createEditText, and applyAttribute writes its callback, so the view must exist
     * before property 212 is applied.
     */
    TextChangeListener textWatcher;
    /**
     * focusNode runs when focus is gained; blurNode runs on focus loss after the keyboard has been
     * hidden.
     */
    Parser.Node focusNode, blurNode;


    /**
     * Tints the caret with SRC_IN, which keeps the drawable's shape and replaces its color; a null
     * color leaves the cursor unchanged. The API level picks the route: Q and later use the public
     * cursor-drawable API, API 28 is skipped, and earlier levels go through reflection.
     */
    public static void applyCursorColor(final EditText mCursorEditText, Integer color) {
        if (color == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            // With no cursor drawable there is nothing to tint, so the call does nothing.
            Drawable drawable = mCursorEditText.getTextCursorDrawable();
            if (drawable != null) {
                drawable.setColorFilter(new BlendModeColorFilter(UnboxGuard.unboxInteger(color), BlendMode.SRC_IN));
                mCursorEditText.setTextCursorDrawable(drawable);
            }
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.P) {
            // the cursor is left untinted on API 28
        } else {
            // older versions: replace the editor's cursor drawables through reflection
            try {
                // Reads the cursor resource id; 0 means no cursor drawable, so the method returns
                // early. A missing field or blocked access is swallowed, and the cursor keeps its
                // old color.
                Field f = TextView.class.getDeclaredField("mCursorDrawableRes");
                f.setAccessible(true);
                int drawableResId = f.getInt(mCursorEditText);
                if (drawableResId == 0) {
                    return;
                }
                Context context = mCursorEditText.getContext();
                Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
                if (drawable == null) {
                    return;
                }

                drawable.setColorFilter(UnboxGuard.unboxInteger(color), PorterDuff.Mode.SRC_IN);
                // Both slots of the editor's cursor array get the same tinted drawable.
                Drawable[] drawables = {drawable, drawable};
                Field fEditor = TextView.class.getDeclaredField("mEditor");
                fEditor.setAccessible(true);
                Object editor = fEditor.get(mCursorEditText);
                Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                fCursorDrawable.setAccessible(true);
                fCursorDrawable.set(editor, drawables);
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
            }
        }
    }

    /**
     * Undoes applyCursorColor by clearing the color filter on the current cursor drawable or
     * drawables. API 28 was never tinted, so nothing is done there. Below P, every non-null
     * drawable in the editor's cursor array is cleared, and the view is invalidated so the caret
     * redraws.
     */
    static void clearCursorColor(final EditText editText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            Drawable drawable = editText.getTextCursorDrawable();
            if (drawable != null) {
                drawable.clearColorFilter();
                editText.setTextCursorDrawable(drawable);
            }
        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            try {
                Field fEditor = TextView.class.getDeclaredField("mEditor");
                fEditor.setAccessible(true);
                Object editor = fEditor.get(editText);
                Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
                fCursorDrawable.setAccessible(true);
                Drawable[] drawables = (Drawable[]) fCursorDrawable.get(editor);
                if (drawables != null) {
                    for (Drawable d : drawables) {
                        if (d != null) {
                            d.clearColorFilter();
                        }
                    }
                }
                editText.invalidate();
            } catch (NoSuchFieldException | IllegalAccessException ignored) {
            }
        }
    }

    public EditTextNode(LegoContext legoContext, Node node) {
        super(legoContext, node);
    }

    /**
     * Passes the full new text to the script in callback on every change; the before and after
     * hooks do nothing. A script exception is printed and dropped, so it does not propagate into
     * the text change.
     */
    class TextChangeListener implements TextWatcher {
        public Parser.Node callback;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (callback != null) {
                try {
                    legoContext.getScriptEngine().evaluateNodeWithArg(callback, new Parser.Node(s.toString()));
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Rebuilds the filter array keeping only one kind of filter. With remove true, LengthFilters
     * are dropped and all other filters are kept; with false, only LengthFilters are kept.
     * Example: [LengthFilter(10), script filter] with remove=false becomes [LengthFilter(10)].
     */
    private void applyLengthFilter(boolean remove) {
        InputFilter[] filters = mView.getFilters();
        List<InputFilter> filterList = new ArrayList<>();
        for (InputFilter f : filters) {
            if (f instanceof InputFilter.LengthFilter) {
                if (!remove) {
                    filterList.add(f);
                }
            } else {
                if (remove) {
                    filterList.add(f);
                }
            }
        }

        int count = NullSafeOps.safeListSize(filterList);
        InputFilter[] fs2 = new InputFilter[count];
        for (int i = 0; i < count; i++) {
            fs2[i] = (InputFilter) NullSafeOps.safeListGet(filterList, i);
        }
        mView.setFilters(fs2);

    }

    /**
     * Replaces the whole filter array based on the style's setProps. A LengthFilter for maxLength
     * is added when 211 is set and a script filter when 245 is set, in that order; with neither
     * set the array becomes empty. Because it reads setProps rather than the changed set, one call
     * covers both properties.
     */
    private void applyInputFilters(StyleState style) {
        InputFilter[] fs = null;
        List<InputFilter> filterList = new ArrayList<>();
        if (style.setProps.contains(211)) {
            filterList.add(new InputFilter.LengthFilter(style.maxLength));
        }

        if (style.setProps.contains(245)) {
            InputFilter f = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // An empty source is a deletion; otherwise only the inserted range start..end
                    // is kept.
                    if (!"".contentEquals(source)) {
                        source = SafeOperations.safeSubSequence(source, start, end);
                    }
                    String after;
                    if ("".contentEquals(dest)) {
                        after = source.toString();
                    } else {
                        // Example: dest "abc", dstart 1, dend 2 and source "X" give "a" + "X" +
                        // "c" = "aXc".
                        after = dest.subSequence(0, dstart).toString()
                                + source.toString()
                                + dest.subSequence(dend, dest.length()).toString();
                    }

                    if (style.inputFilterScript != null) {
                        try {
                            if (!legoContext.getScriptEngine().evaluateNodeWithArg(style.inputFilterScript,
                                    new Parser.Node(after)).toBool()) {
                                return "";
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    return null;
                }
            };
            filterList.add(f);
        }

        int count = NullSafeOps.safeListSize(filterList);
        fs = new InputFilter[count];
        for (int i = 0; i < count; i++) {
            fs[i] = (InputFilter) NullSafeOps.safeListGet(filterList, i);
        }

        mView.setFilters(fs);
    }

    /**
     * 0 means plain text and 1 means a number that may have a decimal point; any other value
     * leaves the input type as it is.
     */
    private void applyInputType(int value) {
        switch (value) {
            case 0:
                mView.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case 1:
                mView.setInputType(InputType.TYPE_NUMBER_FLAG_DECIMAL
                        | InputType.TYPE_CLASS_NUMBER);
                break;
        }
    }

    /**
     * Maps 0–4 to Done, Go, Next, Search and Send; any other value keeps the current IME options.
     */
    private void applyImeOptions(int value) {
        switch (value) {
            case 0:
                mView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            case 1:
                mView.setImeOptions(EditorInfo.IME_ACTION_GO);
                break;
            case 2:
                mView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;
            case 3:
                mView.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                break;
            case 4:
                mView.setImeOptions(EditorInfo.IME_ACTION_SEND);
                break;

        }
    }


    /**
     * Applies TextNode's properties first, then each input-specific id in set. A null style
     * returns only after the parent has run.
     */
    @Override
    public void applyAttribute(StyleState style, IntSet set) {
        super.applyAttribute(style, set);
        if (style == null) return;

        // Ids 211 and 245 share one rebuild because applyInputFilters handles both; the flag stops
        // the array being rebuilt twice in one pass.
        boolean hasInputFilter = false;
        int ops[] = set.toArray();
        for (int op : ops) {
            switch (op) {
                case 43: // hint
                    mView.setHint(style.placeholder);
                    break;
                case 87: // line height
                    // The float line height is truncated to whole pixels.
                    TextViewCompat.setLineHeight(mView, (int) style.lineHeight);
                    break;
                case 211: // max length
                case 245: // input filter script
                    if (!hasInputFilter) {
                        applyInputFilters(style);
                        hasInputFilter = true;
                    }
                    break;
                case 209:
                    applyInputType(style.inputType);
                    break;
                case 212:
                    // The watcher reads this field on the next text change, so no listener needs
                    // to be re-added.
                    textWatcher.callback = style.textChangeCallback;
                    break;
                case 273:
                    actionNode = style.actionScript;
                    break;
                case 210:
                    mView.setHintTextColor(style.hintTextColor);
                    break;
                case 213:
                    applyImeOptions(style.imeOption);
                    break;
                case 214: // text value
                    // setText fires the text watcher, so if a text-change callback is already set,
                    // it sees the new value.
                    mView.setText(style.text);
                    // When the AbTest check passes, the selection is set at the text's length,
                    // which puts the caret after the new text.
                    if (AbTest.isTrue("lego_fix_input_selection_5670", true)) {
                        IntentSender.setSelectionSafe(mView, NullSafeOps.safeStringLength(style.text));
                    }
                    break;
                case 303:
                    applyCursorColor(mView, style.cursorColor);
                    break;
                case 246:
                    this.focusNode = style.focusScript;
                    break;
                case 247:
                    this.blurNode = style.blurScript;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Restores each cleared id to the value captured at creation where there is one (line height,
     * hint color, IME options), and otherwise to a fixed default.
     */
    @Override
    protected void clearAttribute(IntSet cleared, IntSet styles) {
        super.clearAttribute(cleared, styles);
        int ops[] = cleared.toArray();
        for (int op : ops) {
            switch (op) {
                case 43:
                    mView.setHint(null);
                    break;
                case 87:
                    TextViewCompat.setLineHeight(mView, lineHeight);
                    break;
                case 210:
                    mView.setHintTextColor(hintColor);
                    break;
                case 214:
                    mView.setText(null);
                    break;
                case 303:
                    // Removes the tint so the cursor shows its default color again.
                    clearCursorColor(mView);
                    break;
                // Clearing the script filter keeps only the length filter; clearing max length
                // keeps only the other filters.
                case 245:
                    applyLengthFilter(false);
                    break;
                case 211:
                    applyLengthFilter(true);
                    break;
                case 212:
                    textWatcher.callback = null;
                    break;
                case 209:
                    // Matches the input type createEditText sets.
                    mView.setInputType(InputType.TYPE_CLASS_TEXT);
                    break;
                case 273:
                    actionNode = null;
                    break;
                case 213:
                    mView.setImeOptions(imeOptions);
                    break;
                case 246:
                    this.focusNode = null;
                    break;
                case 247:
                    this.blurNode = null;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    protected EditText createView(LegoContext legoContext, Node component) {
        return createEditText(legoContext, component);
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return DESCRIPTION;
    }

    /**
     * Builds one new EditTextNode per node; NodeRegistrar registers it under id 30.
     */
    public static class Factory implements ComponentFactory {
        @Override
        public BaseComponent create(LegoContext legoContext, Node component) {
            return newInstance(legoContext, component);
        }

        public EditTextNode newInstance(LegoContext legoContext, Node n) {
            EditTextNode node = new EditTextNode(legoContext, n);
            return node;
        }
    }

    /**
     * Inflates the input layout and strips the background and padding so that size and spacing
     * come only from styles. The listeners are installed first. hintColor, imeOptions and
     * lineHeight are then read after setInputType, so clearAttribute restores the configured
     * view's values.
     */
    protected EditText createEditText(final LegoContext legoContext, Node n) {
        LayoutInflater inflater = LayoutInflater.from(legoContext.getContext());
        EditText editText = (EditText) inflater.inflate(R.layout.pdd_lego_edit_text, null);
        editText.setBackgroundDrawable(null);
        editText.setIncludeFontPadding(false);
        editText.setPadding(0, 0, 0, 0);
        // Kept in a field so applyAttribute can swap its callback without adding another listener.
        editText.addTextChangedListener(textWatcher = new TextChangeListener());
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (focusNode != null) {
                        try {
                            legoContext.getScriptEngine().evaluateNode(focusNode);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                } else {
                    // On focus loss the keyboard is hidden before the blur script runs.
                    InputMethodManager imm = (InputMethodManager) NullSafeOps.safeGetSystemService(legoContext.getContext(), Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                    }
                    if (blurNode != null) {
                        try {
                            legoContext.getScriptEngine().evaluateNode(blurNode);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        });
        editText.setInputType(InputType.TYPE_CLASS_TEXT);
        hintColor = editText.getHintTextColors().getDefaultColor();
        imeOptions = editText.getImeOptions();
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Fires for any action id whose low byte (the IME action mask) is nonzero, and for
                // 0, which Enter on a hardware keyboard reports. For example, IME_ACTION_DONE (6)
                // passes. Returning false leaves the event unconsumed, so default handling such as
                // moving focus on Next still happens.
                if ((actionId & 0xFF) != 0 || actionId == 0) {
                    if (actionNode != null) {
                        try {
                            legoContext.getScriptEngine().evaluateNodeWithArg(actionNode, new Parser.Node(v.getText().toString()));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return false;
            }
        });
        lineHeight = editText.getLineHeight();
        return editText;
    }

    /**
     * Drops focus and hides the keyboard. If the view had focus, clearing it fires the focus
     * listener, so a set blur script runs as well.
     */
    @Override
    public void refresh() {
        mView.clearFocus();
        InputMethodManager imm = (InputMethodManager) NullSafeOps.safeGetSystemService(legoContext.getContext(), Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(mView.getWindowToken(), 0);
        }
    }

    /**
     * Disables or enables the input (the view state's "disabled").
     */
    @Override
    public void setProperty(boolean disabled) {
        mView.setEnabled(!disabled);
    }

    /**
     * Focuses the input and asks the keyboard to open, returning whether showSoftInput reported
     * success. Returns false when no input method service is available.
     */
    @Override
    public boolean isEnabled() {
        mView.requestFocus();
        InputMethodManager imm = (InputMethodManager) NullSafeOps.safeGetSystemService(legoContext.getContext(), Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            return imm.showSoftInput(mView, 0);
        }
        return false;
    }

    /**
     * Returns the current text content.
     */
    @Override
    public String getTag() {
        return mView.getText().toString();
    }

    /**
     * Selects the range x..y; both ends must lie within the text, or setSelection throws.
     */
    @Override
    public void setSize(int x, int y) {
        mView.setSelection(x, y);
    }

    /**
     * Sends a single Delete key-down, which removes the character before the caret or the selected
     * text, as a backspace would.
     */
    @Override
    public void flush() {
        mView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    /**
     * Reports the selection as {"start", "end"}; equal values mean a caret with nothing selected.
     */
    @Override
    public JSONObject getStyle() {
        int s = mView.getSelectionStart();
        int e = mView.getSelectionEnd();
        JSONObject json = new JSONObject();
        try {
            json.put("start", s).put("end", e);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return json;
    }

    /**
     * Always returns a new empty object.
     */
    @Override
    public JSONObject getData() {
        return new JSONObject();
    }
}
