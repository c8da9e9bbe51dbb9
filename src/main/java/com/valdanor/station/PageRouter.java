package com.valdanor.station;

import android.content.Context;
import android.os.Bundle;

/**
 * Opening a page by route or by URL; the page router ({@link RouteNavigator}) under the name
 * these callers use.
 */
public class PageRouter {
    private static final PageRouter INSTANCE = new PageRouter();

    public static PageRouter getInstance() {
        return INSTANCE;
    }

    /**
     * A route ("station_msg_main") with its extras.
     */
    public void open(Context context, String path, Bundle params) {
        RouteNavigator.getInstance().navigateByPath(context, path, params);
    }

    public void openPage(Context context, String path, Bundle params) {
        open(context, path, params);
    }

    /**
     * A route or a web address; web addresses open in the station's web page.
     */
    public void open(Context context, String url) {
        RouteNavigator.getInstance().navigateByUrl(context, url);
    }

    public void openUrl(Context context, String url) {
        open(context, url);
    }
}
