package com.bumptech.glide.fork;

/**
 * Stand-in for the engine cache-key factory type of the modified Glide 3 build the app was made
 * with (shrunk to {@code load.engine.c.b_2.a_2}). The app only hands it on, so it has no members
 * here.
 */
public interface EngineKeyFactory {
}
