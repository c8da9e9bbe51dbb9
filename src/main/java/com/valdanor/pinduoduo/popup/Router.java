package com.valdanor.pinduoduo.popup;

import android.app.Activity;
import android.os.Bundle;

import com.valdanor.pinduoduo.net_link.NetTagImpl;

/**
 * The app's popup layers: a web page shown over the current activity, named for its reports,
 * handed the data it shows, opened through the app's web page route.
 */
public class Router {

    private static final Router INSTANCE = new Router();

    public static Router getInstance() {
        return INSTANCE;
    }

    public Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String name;
        private String data;
        private String url;
        private boolean defaultConfig;
        private NetTagImpl listener;

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        /** What the layer's page shows, handed to it as it opens. */
        public Builder data(String data) {
            this.data = data;
            return this;
        }

        /** The layer's page. */
        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /** The layer opens with the default layer settings (full screen, over the activity). */
        public Builder useDefaultConfig() {
            this.defaultConfig = true;
            return this;
        }

        /** Tag of the layer's requests. */
        public Builder listener(NetTagImpl listener) {
            this.listener = listener;
            return this;
        }

        /** Opens the layer's page over the activity. */
        public void show(Activity activity) {
            if (activity == null || url == null) {
                return;
            }
            Bundle params = new Bundle();
            params.putString("url", url);
            params.putString("popup_name", name);
            params.putString("popup_data", data);
            params.putBoolean("popup_default_config", defaultConfig);
            com.valdanor.router.Router.build("station_web").with(params).go(activity);
        }
    }
}
