package com.bumptech.glide.fork;

import android.content.Context;

import com.bumptech.glide.load.callback.StringCallback;
import com.bumptech.glide.manager.ConnectivityMonitor;

import java.util.Map;

/**
 * Stand-in for the app-side callback of the modified Glide 3 build the app was made with (shrunk
 * to {@code m}), registered through {@link ForkOptions#setUrlProvider}. Glide 3.7.0 never calls
 * it. Only the members the project implements; the fork's shrunk name is given on each.
 */
public interface UrlProvider {

    /** a */
    boolean isDebug();

    /** b */
    ConnectivityMonitor buildConnectivityMonitor(Context context, ConnectivityMonitor.ConnectivityListener listener);

    /** c: the URL to load for a load's CDN parameters. */
    String buildUrl(String url, StringCallback.LoadKey loadKey, StringCallback record);

    /** d */
    Map<String, String> getHeaders(Context context);
}
