package com.valdanor.pinduoduo.service.chatvideo;

/**
 * The gallery's hook into a chat video it shows (IGalleryAdapterVideoService). Nothing in this app
 * calls it, so it has no methods here.
 */
public interface VideoCallback {
}
