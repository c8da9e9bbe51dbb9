/*
 * Callback interface whose single method receives a View.
 */
package com.valdanor.pinduoduo.lego.v8.view;

import android.view.View;

public interface ViewCallback {

    void onViewReady(View view);
}
