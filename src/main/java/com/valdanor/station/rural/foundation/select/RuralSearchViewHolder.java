/*
 * Binds a search box's views from the given layout and switches its hints and cancel button on
 * focus changes, while the caller's TextWatcher sees every text change, including the empty text
 * set by the clear and cancel buttons. Gaining focus shows the focused hint and cancel button and
 * hides both unfocused hints; losing focus reverses this. Cancel empties the text, drops focus and
 * hides the keyboard, and dropping focus in turn runs the listener's unfocused branch.
 */
package com.valdanor.station.rural.foundation.select;

import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.station.R;

public class RuralSearchViewHolder {
    private EditText searchEditText;
    private View clearButton;
    private View cancelButton;
    private View unfocusedHintLeft;
    private View unfocusedHintRight;
    private View focusedHint;


    public RuralSearchViewHolder(View view , TextWatcher textWatcher) {

        // The listener setup below calls searchEditText, clearButton and cancelButton directly, so
        // the layout must contain those three ids; the three hint views are touched only through
        // NullSafeOps.setVisibility.
        searchEditText = (EditText) view.findViewById(R.id.rn_et_rural_search);
        clearButton = view.findViewById(R.id.rn_iv_search_clear);
        cancelButton = view.findViewById(R.id.rn_tv_search_cancel);
        unfocusedHintLeft = view.findViewById(R.id.rn_ll_search_unfocused_hint);
        unfocusedHintRight = view.findViewById(R.id.rn_ll_search_unfocused_hint_right);
        focusedHint = view.findViewById(R.id.rn_tv_search_focused_hint);
        // The setText("") calls in both button handlers also reach this watcher, so the caller
        // always sees an empty query after clear or cancel.
        searchEditText.addTextChangedListener(textWatcher);

        searchEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                PLog.i("RuralSearchViewHolder", "onFocusChange hasFocus=%b", hasFocus);
                // The two branches are exact opposites: one set of views is VISIBLE while the
                // other is GONE.
                if(hasFocus){
                    NullSafeOps.setVisibility(focusedHint, View.VISIBLE);
                    NullSafeOps.setVisibility(cancelButton, View.VISIBLE);
                    NullSafeOps.setVisibility(unfocusedHintLeft, View.GONE);
                    NullSafeOps.setVisibility(unfocusedHintRight, View.GONE);
                } else {
                    NullSafeOps.setVisibility(focusedHint, View.GONE);
                    NullSafeOps.setVisibility(cancelButton, View.GONE);
                    NullSafeOps.setVisibility(unfocusedHintLeft, View.VISIBLE);
                    NullSafeOps.setVisibility(unfocusedHintRight, View.VISIBLE);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
              // Clear keeps focus and the keyboard, unlike cancel.
              searchEditText.setText("");
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Emptying the text first means the watcher sees the empty query while the field
                // still has focus; clearFocus then triggers the unfocused branch above.
                searchEditText.setText("");
                searchEditText.clearFocus();
                KeyboardUtil.hideSoftInput(searchEditText.getContext(), searchEditText);

            }

        });

    }
}
