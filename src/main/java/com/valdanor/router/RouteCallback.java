/*
 * Serializable callback that receives a route's outcome, its Uri and a message.
 */
package com.valdanor.router;

import android.net.Uri;

import java.io.Serializable;

public interface RouteCallback extends Serializable {
    void callback(RouteResult routeResult, Uri uri, String message);
}
