/*
 * Message progress view that also consumes taps on its root, so views under the loading screen
 * cannot be clicked.
 */
package com.valdanor.station.uikit.widgets.progress2;

import android.view.View;
import android.view.ViewGroup;

public class OverlapProgressDialog extends MessageProgressDialog {
    @Override
    public void attach(ViewGroup container, String tips) {
        super.attach(container, tips);
        rootView.setClickable(true);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 不做任何处理，就是拦截掉点击时间
            }
        });
    }
}
