/*
 * A rendered lego piece: its View, its instance id and a recycle hook.
 */
package com.valdanor.pinduoduo.lego.service;

import android.view.View;

public interface LegoComponent {
    View getView();

    int getInstanceID();

    void recycle();
}
