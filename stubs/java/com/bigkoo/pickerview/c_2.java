// Stand-in for Android-PickerView (com.contrarywind:Android-PickerView, not served here), under the
// shrunk names the app's callers use: c_2 is the base picker view, shown inside a parent view of
// the screen (g; the activity's content view when none is given) and taken out again on dismiss.
package com.bigkoo.pickerview;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import java.util.Date;

public class c_2 {

    /**
     * Called with the picked date when the picker hands back its selection.
     */
    public interface b_2 {
        void a(Date date, View view);
    }

    protected final Context context;

    /**
     * The view the picker is shown in.
     */
    public ViewGroup g;

    /**
     * The picker's own layout: the caller's custom layout with the wheels in it.
     */
    protected View rootView;

    protected c_2(Context context) {
        this.context = context;
    }

    /**
     * Shows the picker at the bottom of its parent view.
     */
    public void q() {
        if (isShowing()) {
            return;
        }
        ViewGroup parent = g;
        if (parent == null && context instanceof Activity) {
            parent = ((Activity) context).getWindow().getDecorView().findViewById(android.R.id.content);
            g = parent;
        }
        if (parent == null) {
            return;
        }
        parent.addView(rootView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
    }

    /**
     * Dismisses the picker.
     */
    public void s() {
        ViewParent parent = rootView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(rootView);
        }
    }

    public boolean isShowing() {
        return rootView != null && rootView.getParent() != null;
    }
}
