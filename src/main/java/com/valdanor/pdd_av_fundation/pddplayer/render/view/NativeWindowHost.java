/*
 * Contract for an object that can clear its surface, exposes its native window as an untyped
 * Object, and accepts a GLRenderTarget.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import com.valdanor.pdd_av_fundation.pddplayer.render.gl.GLRenderTarget;

public interface NativeWindowHost {
    void clearSurface() ;
    Object getNativeWindow() ;

    void setGLRenderTarget(GLRenderTarget target);

}
