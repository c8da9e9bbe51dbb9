/*
 * Smooth scroller that lines the target view up with the start edge. Both snap preferences return
 * -1, the value of LinearSmoothScroller's SNAP_TO_START. The create factory returns an anonymous
 * subclass that shifts start snapping by a pixel offset and replaces the scroll speed when a
 * positive one is given.
 */
package com.valdanor.pinduoduo.lego.v8.list;

import android.content.Context;
import android.support.v7.widget.LinearSmoothScroller;
import android.util.DisplayMetrics;

import com.valdanor.el.v8.regexp.ErrorFactory;

public class LegoSmoothScroller extends LinearSmoothScroller {

    public LegoSmoothScroller(Context context) {
        super(context);
    }

    @Override
    protected int getHorizontalSnapPreference() {
        return -1;
    }

    @Override
    protected int getVerticalSnapPreference() {
        return -1;
    }

    /**
     * propertyName is only used in the error message for an unknown snap preference. A speed of
     * zero or less keeps the default timing.
     */
    public static LegoSmoothScroller create(Context context, final int offset, final String propertyName, final float speed) {
        return new LegoSmoothScroller(context) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd,
                                             int snapPreference) {
                switch (snapPreference) {
                    case SNAP_TO_START:
                        // Example: boxStart 0, offset 100 and viewStart 500 give -400, moving the
                        // view up so that its start lands 100 pixels below the box start.
                        return boxStart + offset - viewStart;
                    case SNAP_TO_END:
                        return boxEnd - viewEnd;
                    // The view moves only as far as needed to enter the box, start edge first. A
                    // view already fully inside returns 0 after the break.
                    case SNAP_TO_ANY:
                        final int dtStart = boxStart - viewStart;
                        if (dtStart > 0) {
                            return dtStart;
                        }
                        final int dtEnd = boxEnd - viewEnd;
                        if (dtEnd < 0) {
                            return dtEnd;
                        }
                        break;
                    default:
                        throw ErrorFactory.newIllegalStateException(propertyName, "snap preference should be one of the"
                                + " constants defined in SmoothScroller, starting with SNAP_");
                }
                return 0;
            }

            @Override
            protected float calculateSpeedPerPixel(DisplayMetrics displayMetrics) {
                // A non-positive speed falls back to the library's default time per pixel.
                if (speed <= 0) {
                    return super.calculateSpeedPerPixel(displayMetrics);
                }
                // Speed is treated as milliseconds per inch, the same unit as the library default.
                // Example: 50 at 480 dpi gives about 0.104 ms per pixel.
                return speed / displayMetrics.densityDpi;
            }
        };
    }
}
