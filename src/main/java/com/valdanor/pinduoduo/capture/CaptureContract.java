package com.valdanor.pinduoduo.capture;

/**
 * What the chat camera takes in (I) and hands back (O) (IChatCameraService.getCaptureContract).
 * Nothing in this app calls it, so it has no methods here.
 */
public interface CaptureContract<I, O> {
}
