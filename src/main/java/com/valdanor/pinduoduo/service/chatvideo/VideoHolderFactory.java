package com.valdanor.pinduoduo.service.chatvideo;

/**
 * Makes the view holders of chat videos in the gallery (IGalleryAdapterVideoService). Nothing in
 * this app calls it, so it has no methods here.
 */
public interface VideoHolderFactory {
}
