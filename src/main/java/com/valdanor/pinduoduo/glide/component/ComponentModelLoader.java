/*
 * Connects CDN-backed loading to Glide's model-loader interfaces. The Factory builds one CdnClient
 * when it is constructed, and every loader it returns shares that client. Each loader turns a
 * model into a ComponentStreamFetcher for the URL string from model.a(). Glide calls the interface
 * method b, which casts the model and forwards to buildFetcher.
 */
package com.valdanor.pinduoduo.glide.component;

import android.content.Context;

import com.bumptech.glide.load.b.b.c;
import com.bumptech.glide.load.b.d;
import com.bumptech.glide.load.b.e;
import com.bumptech.glide.load.b.i;
import com.bumptech.glide.load.b.j;
import com.valdanor.basiccomponent.cdn.CdnClient;
import com.valdanor.pinduoduo.glide.business.BusinessProxy;
import com.valdanor.pinduoduo.glide.config.ImageFlowControl;

import java.io.InputStream;

public class ComponentModelLoader implements c<e> {
    private final CdnClient cdnClient;

    /**
     * The size arguments do not reach the fetcher, which gets only the shared client and the
     * model's URL.
     */
    public com.bumptech.glide.load.a.c<InputStream> buildFetcher(e model, int width, int height) {
        String url = model.a();
        return new ComponentStreamFetcher(cdnClient, url);
    }

    @Override
    public com.bumptech.glide.load.a.c b(Object model, int width, int height) {
        // A model of any type other than e fails here with a ClassCastException.
        return buildFetcher((e) model, width, height);
    }

    public ComponentModelLoader(CdnClient cdnClient) {
        this.cdnClient = cdnClient;
    }

    public static class Factory implements j<e, InputStream> {

        private final CdnClient cdnClient;

        /**
         * The client is configured once: "image" business type, ComponentUrlChecker as fetch
         * policy, ComponentCdnProvider as handler source, and the debug flag as read at this
         * moment. Later changes to that flag do not reach it.
         */
        public Factory(Context context) {
            CdnClient.Builder builder = new CdnClient.Builder();
            cdnClient = builder
                    .setContext(context)
                    .setBusinessType("image")
                    .setFetchPolicy(new ComponentUrlChecker())
                    .setDefaultHost(BusinessProxy.getVersion())
                    .setFetcherFactory(new ComponentCdnProvider())
                    .setDebug(ImageFlowControl.getInstance().isDebug())
                    .build();
        }

        @Override
        public i<e, InputStream> a(Context context, d multiFactory) {
            // The context and multiFactory arguments are ignored; each loader reuses this
            // factory's single client.
            return new ComponentModelLoader(cdnClient);
        }

        @Override
        public void b() {
        }
    }
}
