package com.valdanor.station.printer.holder;

import android.view.View;

/**
 * Title row type that adds no behaviour to the plain text holder.
 */
public class PrinterTitleHolder extends PrinterTextHolder {

    public PrinterTitleHolder(View view) {
        super(view);
    }
}
