package com.bumptech.glide.fork;

/**
 * Stand-in for the animated-webp decoder type of the modified Glide 3 build the app was made with
 * (shrunk to {@code i.a_2}); Glide 3.7.0 decodes no animated webp. The app only hands it on, so
 * it has no members here.
 */
public interface AnimatedWebpDecoder {
}
