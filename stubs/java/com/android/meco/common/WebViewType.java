package com.android.meco.common;

/**
 * Stand-in for the meco kernel SDK's kernel type (the SDK is not served): which engine draws the
 * app's WebViews; NONE until the kernel wrapper has initialised.
 */
public enum WebViewType {
    NONE,
    MECO,
    SYSTEM
}
