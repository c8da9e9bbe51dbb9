/*
 * Binds one CodeItem to a row that shows the code in an EditText, a selection mark and a badge.
 * Outside editing, the code is shown with its highlighted characters in red, and taps on the row
 * or the text select the item through the adapter's listener. While the field has focus the plain
 * code is edited, and when focus leaves, the text is written back to item.code. A TextWatcher
 * keeps item.editedCode in step with the field, and item.editing records which mode the row is in.
 */
package com.valdanor.station.scan_component.multiOcrCode;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;

import com.tencent.mars.xlog.PLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;
import com.valdanor.pinduoduo.aop_defensor.UnboxGuard;
import com.valdanor.pinduoduo.basekit.util.ScreenUtil;
import com.valdanor.pinduoduo.basekit.util.KeyboardUtil;
import com.valdanor.station.R;
import com.valdanor.station.biztools.utils.IntentSender;

import java.util.Iterator;

public class CodeItemHolder extends RecyclerView.ViewHolder {
    private View selectArea;
    private View selectedMark;
    private EditText codeEdit;
    private View badgeView;
    private CodeResultAdapter.ItemSelectListener selectListener;
    private TextWatcher codeWatcher;


    public CodeItemHolder(View itemView, CodeResultAdapter.ItemSelectListener selectListener) {
        super(itemView);
        selectArea = itemView.findViewById(R.id.area_code);
        selectedMark = itemView.findViewById(R.id.mark_selected);
        codeEdit = itemView.findViewById(R.id.tv_code);
        if (codeEdit != null) {
            codeEdit.getPaint().setFakeBoldText(true);
        }
        badgeView = itemView.findViewById(R.id.tv_mark);
        this.selectListener = selectListener;
    }

    /**
     * Editing mode shows plain text and places the cursor just after the first highlighted
     * character when that index lies inside the text; for highlights [2, 4] on "ABXDE" the cursor
     * lands at 3, after X. Display mode colours each highlighted character red and skips indexes
     * past the end.
     */
    private void renderCode(EditText editText, CodeItem item, boolean editing) {
        if (editing) {
            editText.setPadding(ScreenUtil.dip2px(8f), 0, ScreenUtil.dip2px(8f), 0);
            editText.setText(item.code);
            if (item.highlightIndexes != null && NullSafeOps.safeListSize(item.highlightIndexes) > 0
                    && UnboxGuard.unboxInteger((Integer) NullSafeOps.safeListGet(item.highlightIndexes, 0)) < editText.length()) {
                IntentSender.setSelectionSafe(editText, UnboxGuard.unboxInteger((Integer) NullSafeOps.safeListGet(item.highlightIndexes, 0)) + 1);
            }
        } else {
            editText.setPadding(0, 0, 0, 0);

            SpannableStringBuilder builder = new SpannableStringBuilder();
            builder.append(item.code);
            if (item.highlightIndexes != null) {
                Iterator iterator = NullSafeOps.safeListIterator(item.highlightIndexes);
                while (iterator.hasNext()) {
                    int index = UnboxGuard.unboxInteger((Integer) iterator.next());
                    if (index < builder.length()) {
                        builder.setSpan(new ForegroundColorSpan(SafeCalls.parseColorSafely("#E53B43")),
                                index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }

            editText.setText(builder);
        }
    }

    /**
     * Losing focus commits the field into item.code, makes the field unfocusable again, restores
     * the 13-character limit and hides the keyboard. The limit is set before renderCode, so the
     * re-rendered text is capped at 13. In both cases the row is then re-rendered for the new
     * mode, and item.editing follows the focus.
     */
    private void onEditFocusChanged(CodeItem item, View view, boolean focused) {
        if (focused) {
            KeyboardUtil.showSoftInput(itemView.getContext(), itemView);
        } else {
            String code = codeEdit.getText().toString();
            PLog.i("MultiCodeItemHolder", "edit code number: " + code);
            item.code = code;
            codeEdit.setFocusable(false);
            codeEdit.setFocusableInTouchMode(false);
            codeEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(13)});
            KeyboardUtil.hideSoftInput(itemView.getContext(), itemView);
        }

        renderCode(codeEdit, item, focused);
        if (focused) {
            // Limits input to 11 characters while editing; 13 applies again once editing ends.
            // Set after the text is shown so an existing longer code is kept whole.
            codeEdit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(11)});
        }
        codeEdit.setCursorVisible(focused);
        item.editing = focused;
        // While editing, the select area stops taking taps, so its click listener cannot fire
        // during an edit.
        selectArea.setClickable(!focused);
    }


    private void onItemClick(CodeItem item, View view) {
        if (selectListener != null) {
            PLog.i("MultiCodeItemHolder", "select item: " + item.code);
            selectListener.select(item);
        }
    }

    public void bind(CodeItem item) {
        if (item == null) {
            return;
        }
        // The mark's selected state mirrors item.selected, so it refreshes whenever the adapter
        // rebinds after a selection.
        NullSafeOps.setVisibilitySafe(selectedMark, View.VISIBLE);
        selectedMark.setSelected(item.selected);
        // Bind sets up listeners on every call; the previous TextWatcher is removed first, so a
        // reused holder keeps a single watcher.
        selectArea.setOnClickListener(v -> onItemClick(item, v));
        if (codeEdit != null) {
            if (codeWatcher != null) {
                codeEdit.removeTextChangedListener(codeWatcher);
            }
            // Each bind resets the field to unfocusable display mode, whatever state the recycled
            // view was left in.
            codeEdit.setFocusable(false);
            codeEdit.setFocusableInTouchMode(false);
            renderCode(codeEdit, item, false);
            // The words take the finger (an EditText is clickable), so a tap on them picks the
            // code as a tap on its mark does; not while the code is being edited.
            codeEdit.setOnClickListener(v -> {
                if (!item.editing) {
                    onItemClick(item, v);
                }
            });
            codeEdit.setOnFocusChangeListener((v, focused) -> onEditFocusChanged(item, v, focused));

            // The watcher is added after the display render, so that setText does not reach it.
            // Later renders on focus changes do reach it, so editedCode also picks up text written
            // by renderCode.
            codeWatcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    // do nothing
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // do nothing
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    item.editedCode = codeEdit.getText().toString();
                }

            };
            codeEdit.addTextChangedListener(codeWatcher);
        }

        // The badge is always hidden.
        NullSafeOps.setVisibilitySafe(badgeView, View.GONE);
    }


}
