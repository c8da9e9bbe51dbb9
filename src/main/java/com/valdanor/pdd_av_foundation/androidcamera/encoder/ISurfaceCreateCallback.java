/*
 * Optional hooks that receive an EGL context, either as the android.opengl type or as the
 * javax.microedition.khronos type; both default to no-ops, so implementers override only the one
 * they use.
 */
package com.valdanor.pdd_av_foundation.androidcamera.encoder;

import javax.microedition.khronos.egl.EGLContext;

public interface ISurfaceCreateCallback {
  default void onSurfaceCreate(android.opengl.EGLContext eglContext) {}

  default void onEglContext(EGLContext eglContext) {}
}
