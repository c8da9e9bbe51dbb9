package com.valdanor.router;

import android.net.Uri;
import android.os.Bundle;

/**
 * One route being opened: its URI and the extras that go to the target; interceptors may read and
 * replace the extras.
 */
public class RouteRequest {
    private final Uri uri;
    private Bundle extras;

    public RouteRequest(Uri uri) {
        this.uri = uri;
    }

    public Uri getUri() {
        return uri;
    }

    public Bundle getExtras() {
        return extras;
    }

    public void setExtras(Bundle extras) {
        this.extras = extras;
    }
}
