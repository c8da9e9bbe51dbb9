package com.bumptech.glide.fork;

/**
 * Stand-in for the per-URL image loader type of the modified Glide 3 build the app was made with
 * (shrunk to {@code load.resource.c.m}), which its engine asked for each URL. The app only hands
 * it on, so it has no members here.
 */
public interface UrlImageLoader {
}
