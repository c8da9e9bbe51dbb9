/*
 * Holds the fragment, activity and bridge host handed to JS-API modules. The activity-only
 * constructor leaves fragment null; the three-argument one leaves all fields null when
 * EfixPatchProxy reports the call intercepted.
 */
package com.valdanor.station.web;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.android.efix.EfixPatchProxy;

public class JsApiContext {

    public Fragment fragment;
    public Activity activity;
    public WebBridgeHost host;

    public JsApiContext(Activity activity, WebBridgeHost host) {
        this.activity = activity;
        this.host = host;
    }

    public JsApiContext(Fragment fragment, Activity activity, WebBridgeHost host) {
        if (EfixPatchProxy.proxyInstanceThreeArgs(fragment, activity, host, this, 3004).intercepted) {
            return;
        }
        this.fragment = fragment;
        this.activity = activity;
        this.host = host;
    }

}
