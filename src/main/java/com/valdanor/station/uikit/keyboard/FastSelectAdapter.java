/*
 * Feeds a horizontal list of short text chips and inserts the tapped chip's text into a bound
 * EditText. The constructor loads the chip strings from a configuration key, falling back to a
 * built-in JSON array. onCreateViewHolder wires each chip's click to insertText, which writes into
 * whatever field setTargetEdit last supplied. Each overridden method first asks EfixPatchProxy
 * with its own id; when that reports a patch, the method returns early (with the patch's result
 * where one is needed) and skips the rest of its body.
 */
package com.valdanor.station.uikit.keyboard;

import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.android.efix.EfixPatchProxy;
import com.android.efix.PatchResult;
import com.valdanor.core.config.Configuration;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.basekit.util.JSONFormatUtils;
import com.valdanor.station.R;

import java.util.List;

public class FastSelectAdapter extends RecyclerView.Adapter {

    /**
     * Chip labels in display order; the position passed to onBindViewHolder indexes this list.
     */
    private List<String> items;

    /**
     * Field that receives chip text; while it is null, taps do nothing.
     */
    private EditText targetEdit;

    public FastSelectAdapter() {
        // On a patched constructor, items is never assigned and stays null.
        if (EfixPatchProxy.proxy(this, 2943).isPatched) {
            return;
        }
        // The configured value is parsed as a JSON array of strings; the second argument is used
        // when the key has no value.
        items = JSONFormatUtils.fromJson2List(Configuration.getInstance().getConfiguration("station_base.keyboard_fast_select", "[\"YT\",\"JT\", \"JD\", \"SF\", \"JDV\", \"DPK\", \"JDA\"]"), String.class);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (EfixPatchProxy.proxyWithArgs(holder, position, this, 2949).isPatched) {
            return;
        }
        View view = holder.itemView;
        // Only TextView item views get a label, matching the layout inflated in
        // onCreateViewHolder.
        if (view instanceof TextView) {
            TextView t = (TextView) view;
            NullSafeOps.safeSetText(t, NullSafeOps.safeListGet(items, position));
        }
    }

    /**
     * Inserts at the cursor rather than appending, so the chip text lands wherever the user left
     * the caret.
     */
    private void insertText(TextView view, View targetView) {
        if (targetEdit == null) {
            return;
        }
        Editable editable = targetEdit.getText();
        if (editable == null) return;
        // getSelectionStart returns -1 when the field has no cursor, so the insert is skipped
        // rather than thrown.
        int index = targetEdit.getSelectionStart();
        if (index >= 0) {
            editable.insert(index, view.getText());
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        PatchResult patchResult = EfixPatchProxy.proxyWithArgs(parent, viewType, this, 2946);
        if (patchResult.isPatched) {
            return (RecyclerView.ViewHolder) patchResult.result;
        }
        // The item layout's root must be a TextView or this cast fails.
        TextView textView = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.station_keyboard_fast_select_item, parent, false);
        textView.getPaint().setFakeBoldText(true);
        // The lambda captures the inflated TextView, so insertText reads the chip's current bound
        // label at tap time.
        textView.setOnClickListener(v -> insertText(textView, v));
        return new RecyclerView.ViewHolder(textView) {
            @Override
            public String toString() {
                return super.toString();
            }
        };
    }

    @Override
    public int getItemCount() {
        PatchResult patchResult = EfixPatchProxy.proxy(this, 2951);
        if (patchResult.isPatched) {
            return (Integer) patchResult.result;
        }
        // The count comes from items, so it stays in step with the positions bound above.
        return NullSafeOps.safeListSize(items);
    }

    public void setTargetEdit(EditText targetEdit) {
        this.targetEdit = targetEdit;
    }
}
