/*
 * Renders one history entry as a type label followed by its text, cut off with an ellipsis when
 * long.
 */
package com.valdanor.station.biztools.search.history;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;
import com.valdanor.pinduoduo.aop_defensor.SafeOperations;

/**
 * 历史搜索框的ViewHolder
 */
public class HistoryViewHolder extends RecyclerView.ViewHolder {
    private int displayMode;

    public HistoryViewHolder(View itemView, int displayMode) {
        super(itemView);
        this.displayMode = displayMode;
    }

    /**
     * Labels for types 0 to 3: phone number, pickup code, waybill number and name; any other type
     * gets an empty label.
     */
    private String typeLabel(int type) {
        if (type == 0) {
            return "手机号";
        } else if (type == 1) {
            return "取件码";
        } else if (type == 2) {
            return "运单号";
        } else if (type == 3) {
            return "姓名";
        } else {
            return "";
        }
    }

    public void bindItem(HistoryItem item) {
        // itemView must be a TextView, so the root of the inflated layout has to be one. A null
        // item or null text shows an empty string.
        TextView textView = (TextView) itemView;
        String displayText = "";

        if (item != null && item.text != null) {
            // Mode 1 keeps 20 characters and adds the space only when there is a label; other
            // modes keep 16 characters and always add the space. Example: type 2 with a
            // 25-character text in mode 1 shows the label, a space, the first 20 characters and
            // "...".
            if (displayMode == 1) {
                String typeHint = typeLabel(item.type);
                if (!TextUtils.isEmpty(typeHint)) typeHint += " ";
                if (NullSafeOps.safeStringLength(item.text) > 20) {
                    displayText = typeHint + SafeOperations.safeSubstringRange(item.text, 0, 20) + "...";
                } else {
                    displayText = typeHint + item.text;
                }
            } else {
                if (NullSafeOps.safeStringLength(item.text) > 16) {
                    String substr = SafeOperations.safeSubstringRange(item.text, 0, 16);
                    displayText = typeLabel(item.type) + " " + substr + "...";
                } else {
                    displayText = typeLabel(item.type) + " " + item.text;
                }
            }
        }
        NullSafeOps.safeSetText(textView, displayText);
    }
}
