package in.srain.cube.views.ptr;

import android.view.View;

/**
 * What a pull-to-refresh frame asks of its owner: whether a pull may start, and the refresh itself.
 */
public interface PtrHandler {

    /** True when the content is scrolled to its top, so pulling down starts a refresh. */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    /** The pull went far enough: load, then call {@link PtrFrameLayout#refreshComplete()}. */
    void onRefreshBegin(PtrFrameLayout frame);
}
