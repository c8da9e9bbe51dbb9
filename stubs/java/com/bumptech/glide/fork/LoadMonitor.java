package com.bumptech.glide.fork;

/**
 * Stand-in for the per-load monitor type of the modified Glide 3 build the app was made with
 * (shrunk to {@code monitor.h}), which its engine attached to a load record. The app only clears
 * it, so it has no members here.
 */
public interface LoadMonitor {
}
