/*
 * Interface a span implements to get clicks and pressed-state changes from SpanMovementMethod.
 */
package com.valdanor.pinduoduo.ui.span;

import android.view.View;

public interface TouchableSpan {
    void onClick(View view);

    void pressStateChange(boolean isPressing);
}
