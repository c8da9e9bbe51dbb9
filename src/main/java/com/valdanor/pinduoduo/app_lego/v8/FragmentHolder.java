/*
 * Holds one fragment reference, set through setFragment, next to a tag that starts out empty.
 */
package com.valdanor.pinduoduo.app_lego.v8;

import android.support.v4.app.Fragment;

public class FragmentHolder {
    private String tag = "";
    private Fragment fragment;

    public void setFragment(Fragment fragment) {
        this.fragment = fragment;
    }

}
