/*
 * Backs a multi-line text input node: it inflates an EditText, applies and clears style attributes
 * by numeric id, and hands focus, blur, text-change and input-filter events to script nodes run by
 * the context's script engine. createView builds the view and the TextAreaWatcher, and
 * applyAttribute and clearAttribute both use them, so the view must exist before any attribute is
 * applied. The script nodes sit in fields (focusNode, blurNode, watcher.node) that attributes set
 * and clear, and the listeners read those fields only when an event fires. The remaining overrides
 * read or drive the view's selection, text, keyboard, enabled state and measured height.
 */
package com.valdanor.pinduoduo.lego.v8.component;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.TextViewCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.valdanor.el.v8.core.Parser;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;
import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;
import com.valdanor.pinduoduo.lego.v8.utils.DisplayUtil;
import com.valdanor.pinduoduo.lego.v8.view.bridge.LegoViewBridge;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class TextAreaComponent extends TextNode implements LegoViewBridge {
    /**
     * Returned by getNodeDescription; the number is passed to NodeDescription as it stands.
     */
    static NodeDescription DESCRIPTION = new NodeDescription("textarea", 85);
    /**
     * Line height read from the freshly inflated view, which clearAttribute restores when the
     * line-height attribute is dropped.
     */
    int lineHeight;
    /**
     * IME options the inflated view started with, restored by clearAttribute when the IME option
     * attribute is cleared.
     */
    private int defaultImeOptions;
    /**
     * Scripts run when the view gains focus (focusNode) or loses it (blurNode); null means nothing
     * runs.
     */
    Parser.Node focusNode;
    Parser.Node blurNode;
    /**
     * Created in createEditText, so it is null until the view exists; its node field holds the
     * text-change script.
     */
    TextAreaWatcher watcher;

    public TextAreaComponent(LegoContext legoContext, Node styleNode) {
        super(legoContext, styleNode);
    }

    public static class TextAreaFactory implements ComponentFactory {
        @Override
        public BaseComponent create(LegoContext legoContext, Node nodeEntry) {
            return createComponent(legoContext, nodeEntry);
        }

        public TextAreaComponent createComponent(LegoContext legoContext, Node nodeEntry) {
            return new TextAreaComponent(legoContext, nodeEntry);
        }
    }

    /**
     * Maps the style's IME option index to an editor action: 0 done, 1 go, 2 next, 3 search, 4
     * send. Any other value leaves the current options untouched.
     */
    private void setImeAction(int actionId) {
        switch (actionId) {
            case 0:
                ((EditText) mView).setImeOptions(EditorInfo.IME_ACTION_DONE);
                break;
            case 1:
                ((EditText) mView).setImeOptions(EditorInfo.IME_ACTION_GO);
                break;
            case 2:
                ((EditText) mView).setImeOptions(EditorInfo.IME_ACTION_NEXT);
                break;
            case 3:
                ((EditText) mView).setImeOptions(EditorInfo.IME_ACTION_SEARCH);
                break;
            case 4:
                ((EditText) mView).setImeOptions(EditorInfo.IME_ACTION_SEND);
                break;
        }
    }

    /**
     * Handles only the ids present in dirtySet, after the superclass has applied its own; a null
     * styleState skips this loop entirely.
     */
    @Override
    public void applyAttribute(StyleState styleState, IntSet dirtySet) {
        super.applyAttribute(styleState, dirtySet);
        if (styleState == null) {
            return;
        }
        // Both filter attributes rebuild the same filter list, so build it only once
        boolean filterInvalidated = false;
        int[] set = dirtySet.toArray();
        for (int styleId : set) {
            switch (styleId) {
                case 210:
                    ((EditText) mView).setHintTextColor(styleState.hintTextColor);
                    break;
                case 213:
                    setImeAction(styleState.imeOption);
                    break;
                case 211:
                    if (!filterInvalidated) {
                        // applyInputFilters replaces the whole filter array and reads setProps for
                        // both filter ids, so one call covers either or both being dirty.
                        applyInputFilters(styleState);
                        filterInvalidated = true;
                    }
                    break;
                case 212:
                    // Swapping the node is enough, because the watcher attached in createEditText
                    // reads this field on every change.
                    watcher.node = styleState.textChangeCallback;
                    break;
                case 214:
                    ((EditText) mView).setText(styleState.text);
                    IntentSender.setSelectionSafe(((EditText) mView), ((EditText) mView)
                            .getText() != null ? ((EditText) mView).getText().length() : 0);
                    break;
                case 245:
                    if (!filterInvalidated) {
                        applyInputFilters(styleState);
                        filterInvalidated = true;
                    }
                    break;
                case 246:
                    focusNode = styleState.focusScript;
                    break;
                case 247:
                    blurNode = styleState.blurScript;
                    break;
                case 43:
                    ((EditText) mView).setHint(styleState.placeholder);
                    break;
                case 87:
                    TextViewCompat.setLineHeight(((TextView) mView), (int) styleState.lineHeight);
                    break;
                case 303:
                    EditTextNode.applyCursorColor(((EditText) mView), styleState.cursorColor);
                    break;
            }
        }
    }

    /**
     * Resets each id in dirtySet to a fixed default: black hint color, the IME options and line
     * height captured at creation, empty text and hint, and no scripts.
     */
    @Override
    protected void clearAttribute(IntSet dirtySet, IntSet defaultSet) {
        super.clearAttribute(dirtySet, defaultSet);
        int[] set = dirtySet.toArray();
        for (int id : set) {
            switch (id) {
                case 210:
                    ((EditText) mView).setHintTextColor(Color.BLACK);
                    break;
                case 213:
                    ((EditText) mView).setImeOptions(defaultImeOptions);
                    break;
                case 211:
                    // Keeps every filter except LengthFilter instances, so the script filter set
                    // through id 245 stays in place.
                    List<InputFilter> kept = new ArrayList<>();
                    for (InputFilter f : ((EditText) mView).getFilters()) {
                        if (!(f instanceof InputFilter.LengthFilter)) {
                            kept.add(f);
                        }
                    }
                    ((EditText) mView).setFilters(kept.toArray(new InputFilter[0]));
                    break;
                case 212:
                    watcher.node = null;
                    break;
                case 214:
                    ((EditText) mView).setText("");
                    IntentSender.setSelectionSafe(((EditText) mView), 0);
                    break;
                case 245:
                    ((EditText) mView).setFilters(new InputFilter[0]);
                    break;
                case 246:
                    focusNode = null;
                    break;
                case 247:
                    blurNode = null;
                    break;
                case 43:
                    ((EditText) mView).setHint("");
                    break;
                case 87:
                    TextViewCompat.setLineHeight(((TextView) mView), lineHeight);
                    break;
                case 303:
                    EditTextNode.clearCursorColor(((EditText) mView));
                    break;
            }
        }
    }

    @Override
    protected View createView(LegoContext legoContext, Node styleNode) {
        return createEditText(legoContext, styleNode);
    }

    /**
     * Inflated with no parent, so no layout params come from a root here; subclasses can override
     * this to supply another EditText.
     */
    protected EditText inflateEditText(LegoContext legoContext) {
        return (EditText) LayoutInflater.from(legoContext.getContext()).inflate(R.layout.pdd_lego_text_are, null);
    }

    /**
     * Removes the background and padding and aligns text to the top left, then wires the watcher
     * and focus listener before reading the defaults.
     */
    protected EditText createEditText(final LegoContext legoContext, Node styleNode) {
        EditText editText = inflateEditText(legoContext);
        editText.setGravity(Gravity.TOP | Gravity.LEFT);
        editText.setBackgroundDrawable(null);
        editText.setIncludeFontPadding(false);
        editText.setPadding(0, 0, 0, 0);
        watcher = new TextAreaWatcher();
        editText.addTextChangedListener(watcher);
        // Losing focus hides the soft keyboard first and then runs blurNode; gaining focus runs
        // focusNode. Script errors are printed and swallowed, so the focus change still completes.
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                InputMethodManager imm = (InputMethodManager) NullSafeOps.safeGetSystemService(legoContext.getContext(), Context.INPUT_METHOD_SERVICE);

                if (imm != null) {
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }

                if (blurNode != null) {
                    try {
                        legoContext.getScriptEngine().evaluateNode(blurNode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (focusNode != null) {
                    try {
                        legoContext.getScriptEngine().evaluateNode(focusNode);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        // Read only after inflation and setup, so clearAttribute returns to the layout's own
        // values.
        lineHeight = editText.getLineHeight();
        defaultImeOptions = editText.getImeOptions();
        return editText;
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return DESCRIPTION;
    }

    /**
     * Builds a fresh list from what setProps marks as set: a LengthFilter for maxLength (id 211),
     * then a script filter (id 245). The list then replaces every filter the view had.
     */
    protected void applyInputFilters(StyleState styleState) {
        List<InputFilter> filters = new ArrayList<>();
        if (styleState.setProps.contains(211)) {
            filters.add(new InputFilter.LengthFilter(styleState.maxLength));
        }
        if (styleState.setProps.contains(245)) {
            // The filter keeps a reference to styleState and reads inputFilterScript on each edit,
            // not when the filter is built.
            filters.add(new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // Build the resulting text and let the script decide whether the input is accepted
                    final String target;
                    // target is the text as it would be after the edit: dest "abc" with dstart 1,
                    // dend 2 and source "X" gives "aXc".
                    if (!"".contentEquals(source)) {
                        source = SafeOperations.safeSubSequence(source, start, end);
                    }
                    if (!"".contentEquals(dest)) {
                        target = dest.subSequence(0, dstart).toString() + source.toString() + dest.subSequence(dend, dest.length()).toString();
                    } else {
                        target = source.toString();
                    }
                    if (styleState.inputFilterScript != null) {
                        try {
                            // Returning "" rejects the edit when the script yields false.
                            // Returning null keeps the input as typed, which also happens when no
                            // script is set or the script throws.
                            if (!legoContext.getScriptEngine().evaluateNodeWithArg(styleState.inputFilterScript, new Parser.Node(target)).toBool()) {
                                return "";
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    return null;
                }
            });
        }
        // Copied into an array because setFilters takes one; an empty list leaves the view with no
        // filters.
        InputFilter inputFilters[] = new InputFilter[NullSafeOps.safeListSize(filters)];
        for (int i = 0; i < inputFilters.length; i++) {
            inputFilters[i] = (InputFilter) NullSafeOps.safeListGet(filters, i);
        }
        ((EditText) mView).setFilters(inputFilters);
    }

    /**
     * If the view had focus, clearFocus also runs the blur branch of the focus listener, and then
     * the keyboard is hidden.
     */
    @Override
    public void refresh() {
        ((EditText) mView).clearFocus();
        InputMethodManager imm = (InputMethodManager) NullSafeOps.safeGetSystemService(legoContext.getContext(), Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(((EditText) mView).getWindowToken(), 0);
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
     * Requests focus and asks the input method to show the keyboard. It returns the showSoftInput
     * result, or false when the service is unavailable.
     */
    @Override
    public boolean isEnabled() {
        ((EditText) mView).requestFocus();
        InputMethodManager imm = (InputMethodManager) NullSafeOps.safeGetSystemService(legoContext.getContext(), Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            return imm.showSoftInput(mView, 0);
        }
        return false;
    }

    @Override
    public String getTag() {
        // The current text as a plain String, with spans dropped.
        return ((EditText) mView).getText().toString();
    }

    /**
     * Selects from start to end; as with EditText.setSelection, indices outside the text throw.
     */
    @Override
    public void setSize(int start, int end) {
        ((EditText) mView).setSelection(start, end);
    }

    /**
     * Sends a single key-down DEL, which the EditText handles as one backspace at the cursor or
     * over the selection.
     */
    @Override
    public void flush() {
        ((EditText) mView).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
    }

    @Override
    public JSONObject getStyle() {
        // Selection bounds as "start" and "end". Both equal the cursor position when nothing is
        // selected.
        int s = ((EditText) mView).getSelectionStart();
        int e = ((EditText) mView).getSelectionEnd();
        JSONObject object = new JSONObject();
        try {
            object.put("start", s);
            object.put("end", e);
        } catch (JSONException je) {
            je.printStackTrace();
        }
        return object;
    }

    @Override
    public JSONObject getData() {
        // Height is line height times line count in pixels, so 40 px and 3 lines give 120 px
        // before the DisplayUtil conversion. Width is always reported as 0.0.
        double height = DisplayUtil.convertPx(legoContext, ((EditText) mView).getLineHeight() * ((EditText) mView).getLineCount(), legoContext.isAlive());
        JSONObject object = new JSONObject();
        try {
            object.put("width", 0.0);
            object.put("height", height);
        } catch (Exception e) {
        }
        return object;
    }

    /**
     * After each change, runs the text-change script with the whole current text as its argument;
     * the before and after hooks do nothing.
     */
    class TextAreaWatcher implements TextWatcher {
        public Parser.Node node;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            if (node != null) {
                try {
                    // Errors from the script are printed and swallowed, so typing goes on even if
                    // the script fails.
                    legoContext.getScriptEngine().evaluateNodeWithArg(node, new Parser.Node(s.toString()));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    }
}
