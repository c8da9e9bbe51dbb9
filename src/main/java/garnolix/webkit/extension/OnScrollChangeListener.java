package garnolix.webkit.extension;

import android.view.View;

/**
 * Scroll callback of a garnolix WebView, whatever kernel draws it; the view passed is the engine
 * view that scrolled.
 */
public interface OnScrollChangeListener {
    void onScrollChange(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY);
}
