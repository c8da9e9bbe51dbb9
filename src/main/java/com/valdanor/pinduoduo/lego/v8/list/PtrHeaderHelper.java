/*
 * Sets up a pull-to-refresh PtrFrameLayout. init stores the frame, creates a LegoPtrHeader, and
 * applies the close duration, the header, the next-refresh-at-once flag and the handler. Every
 * setter forwards only after init has stored a frame, so calls made earlier do nothing. The two
 * fields are read only by init, as its defaults.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;

import in.srain.cube.views.ptr.PtrFrameLayout;
import in.srain.cube.views.ptr.PtrHandler;

public class PtrHeaderHelper {
    private PtrFrameLayout ptrFrame;
    private LegoPtrHeader header;
    private boolean nextPtrAtOnce = true;
    /**
     * Milliseconds the frame takes to close the header, applied in init.
     */
    private int closeDuration = 1000;

    public PtrHeaderHelper() {

    }

    public void init(Context context, in.srain.cube.views.ptr.PtrFrameLayout ptrFrame, PtrHandler ptrHandler) {
        this.ptrFrame = ptrFrame;
        header = new LegoPtrHeader(context);
        setCloseDuration(closeDuration);
        setHeader(header);
        setNextPtrAtOnce(nextPtrAtOnce);
        setPtrHandler(ptrHandler);
    }

    public void setCloseDuration(int duration) {
        if (ptrFrame != null) {
            ptrFrame.setDurationToCloseHeader(duration);
        }
    }

    public void setHeader(LegoPtrHeader header) {
        if (ptrFrame != null) {
            ptrFrame.setHeaderView(header);
            // The header is registered both as the header view and as a UI handler, so it receives
            // the frame's refresh state callbacks.
            ptrFrame.addPtrUIHandler(header);
        }
    }

    public void setNextPtrAtOnce(boolean nextPtrAtOnce) {
        if (ptrFrame != null) {
            ptrFrame.setEnabledNextPtrAtOnce(nextPtrAtOnce);
        }
    }

    public void setPtrHandler(PtrHandler ptrHandler) {
        if (ptrFrame != null) {
            ptrFrame.setPtrHandler(ptrHandler);
        }
    }
}
