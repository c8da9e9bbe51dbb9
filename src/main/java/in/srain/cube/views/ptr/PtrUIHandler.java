package in.srain.cube.views.ptr;

import in.srain.cube.views.ptr.indicator.PtrIndicator;

/**
 * A header (or anything else) that follows the refresh states of a {@link PtrFrameLayout}.
 */
public interface PtrUIHandler {

    /** Back at the start, nothing pending. */
    void onUIReset(PtrFrameLayout frame);

    /** The content has just left the start. */
    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}
