/*
 * Callback interface that receives the view that was clicked.
 */
package com.valdanor.station.home.listener;

import android.view.View;

public interface ViewClickListener {

    void onClick(View view);
}
