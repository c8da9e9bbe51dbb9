/*
 * Base holder for plain-text list rows. bindData casts the item to String, so any non-String item
 * throws ClassCastException.
 */
package com.valdanor.station.printer.holder;

import android.view.View;

import com.valdanor.station.uikit.widgets.BaseViewHolder;

public class PrinterTextHolder extends BaseViewHolder<Object> {

    public PrinterTextHolder(View view) {
        super(view);
    }

    public void bindText(String title) {
        super.bindData(title);
    }

    @Override
    public void bindData(Object o) {
        bindText((String) o);
    }
}
