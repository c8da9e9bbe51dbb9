/*
 * Fluent builder contract for a network link: every method except bindActivity returns the builder
 * for chaining, while bindActivity ends the chain, taking an Activity and returning a NetTag.
 */
package com.valdanor.pinduoduo.net_link.builder;

import android.app.Activity;

import com.valdanor.pinduoduo.net_link.NetTag;
import com.valdanor.pinduoduo.net_link.NetTagImpl;

public interface LinkBuilder {

    LinkBuilder build();

    LinkBuilder setHost(String host);

    LinkBuilder setPath(String path);

    LinkBuilder setMethod(String method);

    LinkBuilder clear();

    LinkBuilder attachTag(NetTagImpl tag);

    NetTag bindActivity(Activity activity);
}
