/*
 * Wraps EGL10 setup for one rendering thread. createEglContext gets the default display and picks
 * an RGBA 8888 config with a 16-bit depth buffer. It then creates a context, which may share
 * objects with another helper's context. createWindowSurface then makes that context current on
 * the native window of the weakly referenced NativeRenderTarget, or createDummySurface2 makes it
 * current on a 1x1 pbuffer. swapBuffers presents frames. destroySurface2 drops only the surface,
 * while finish2 destroys the context and terminates the display. EGL binds the current context to
 * the calling thread, so GL work after a successful make-current runs on that thread.
 */
package com.valdanor.pdd_av_foundation.pdd_media_core.renderview.core;

import android.opengl.EGL14;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCBase.TronLog;
import com.valdanor.pinduoduo.aop_defensor.NullSafeOps;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;

public class EglRenderHelper {
    private static final String TAG = "EglRenderHelper";
    /**
     * Holds only the hash code at first. Both constructors replace it with the caller's tag, then
     * "@", then the hash, so a tag of "Preview" becomes "Preview@" followed by the hash.
     */
    private String tag = "" + NullSafeOps.safeObjectHashCode(this);

    //===================================================================
    private final int glesVersion = 2;
    /**
     * Asks for 8 bits per colour channel, a 16-bit depth buffer and no stencil.
     */
    private final ConfigChooser configChooser = new DepthConfigChooser(true);
    private final ContextFactory contextFactory = new DefaultContextFactory();
    private final SurfaceFactory surfaceFactory = new WindowSurfaceFactory();
    //===================================================================
    //Egl related variables EGL变量有关

    EGL10 egl;
    /**
     * Set by createEglContext and read by both surface-creating methods.
     */
    EGLConfig eglConfig;
    /**
     * Null whenever no surface is held; releaseSurface resets it.
     */
    EGLSurface eglSurface;

    public EglRenderHelper(String tag) {
        this.tag = tag+"@" + NullSafeOps.safeObjectHashCode(this);
    }

    //用于共享EGLContext上下文，第一个EGLContext上下文创建完毕，便可开始调用共享EGLContext上下文创建其他Renderer()
    public EglRenderHelper(EGLContext sharedContext, String tag) {

        this.tag = tag+"@" + NullSafeOps.safeObjectHashCode(this);
        TronLog.logWithTag(TAG, "[" + this.tag + "]" + "EglRenderHelper() " + sharedContext);
        // Passed to eglCreateContext in createEglContext so that GL objects are shared between the
        // two contexts. The shared context must still exist when that call runs.
        this.sharedContext = sharedContext;
    }

    EGLDisplay eglDisplay;
    EGLContext eglContext;
    /**
     * Keeping this default means the one-argument constructor creates an unshared context.
     */
    EGLContext sharedContext = EGL10.EGL_NO_CONTEXT;

    private static String formatEglError(String function, int error) {
        return function + " failed:   + EGLLogWrapper.getErrorString(" + error + ")";

    }

    /**
     * Logs the message with the calling thread's id, then always throws a RuntimeException, so a
     * call to it never returns normally.
     */
    public static void throwEglException(String function, int error) {
        String message = formatEglError(function, error);
        Logger.e(TAG, "[" + "]throwEglException tid=" + Thread.currentThread().getId() + " " + message);
        throw new RuntimeException(message);
    }

    public static void logEglError(String tag, String function, int error) {
        TronLog.logWithTag(TAG, "[" + "]" + formatEglError(function, error));
    }

    /**
     * The attribute list is width, height and the terminator. On failure this throws with the hex
     * EGL error rather than returning EGL_NO_SURFACE.
     */
    private EGLSurface createPbufferSurface(int w, int h) {
        int[] surfaceAttributes = new int[]{
                EGL10.EGL_WIDTH, w,
                EGL10.EGL_HEIGHT, h,
                EGL10.EGL_NONE
        };

        EGLSurface result = egl.eglCreatePbufferSurface(eglDisplay, eglConfig, surfaceAttributes);
        if (result == EGL10.EGL_NO_SURFACE) {
            throw new RuntimeException("Failed to create pixel buffer surface with size " + w + "x" + h + ": 0x" + Integer.toHexString(egl.eglGetError()));
        } else {
            return result;
        }
    }

    private void releaseSurface(){
        // Does nothing when no surface is held, so repeated calls are harmless.
        if(eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE){
            // Unbinds both the surface and the context from this thread before destroying the
            // surface, so it is never destroyed while current. The context has to be made current
            // again afterwards.
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            surfaceFactory.destroySurface3(egl,eglDisplay,eglSurface);
            eglSurface = null;
        }
    }

    /**
     * Reads eglGetError straight away, because any later EGL call would replace the pending error
     * code.
     */
    private void throwEglError(String function) {
        int error = this.egl.eglGetError();
        throwEglException(function, error);
    }

    /**
     * Weak, so this helper does not keep the view alive. createWindowSurface dereferences the
     * field without a null check, so setGLRenderView must be called before it.
     */
    private WeakReference<NativeRenderTarget> renderViewRef;
    public void setGLRenderView(WeakReference<NativeRenderTarget>  renderView){
        renderViewRef = renderView;
    }

    public interface ConfigChooser {
        EGLConfig chooseConfig(EGL10 egl, EGLDisplay display);
    }

    /**
     * chooseConfig runs eglChooseConfig twice, first to count the matches and then to fetch them.
     * filterConfig makes the final pick, and every failure throws IllegalArgumentException.
     */
    private abstract class BaseConfigChooser implements ConfigChooser {
        protected int[] configSpec;

        public BaseConfigChooser(int[] configSpec) {
            this.configSpec = this.filterConfigSpec(configSpec);
        }

        //替换末尾的EGL_NONE，追加EGL_RENDERABLE_TYPE = EGL_OPENGL_ES2_BIT后再以EGL_NONE结尾
        private int[] filterConfigSpec(int[] configSpec) {
            // Example: a 13-entry spec yields a 15-entry array. Entries 0 to 11 are copied and the
            // last input entry is dropped. Indexes 12, 13 and 14 receive the renderable-type key,
            // the ES2 bit and the terminator. The input needs at least one entry, and its last
            // entry is the one overwritten.
            int len = configSpec.length;
            int[] newConfigSpec = new int[len + 2];
            System.arraycopy(configSpec, 0, newConfigSpec, 0, len - 1);
            newConfigSpec[len - 1] = EGL10.EGL_RENDERABLE_TYPE;
            newConfigSpec[len] = EGL14.EGL_OPENGL_ES2_BIT;  /* EGL_OPENGL_ES2_BIT */
            newConfigSpec[len + 1] = EGL10.EGL_NONE;
            return newConfigSpec;
        }

        @Override
        public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            int[] numConfig = new int[1];
            // A null array with size 0 asks EGL only for the number of matches, written to
            // numConfig[0].
            if (!egl.eglChooseConfig(display, configSpec, null, 0, numConfig)) {
                throw new IllegalArgumentException("eglChooseConfig failed");
            } else {
                int configCount = numConfig[0];
                if (configCount <= 0) {
                    throw new IllegalArgumentException("No configs match configSpec");
                } else {
                    EGLConfig[] config = new EGLConfig[configCount];
                    if (!egl.eglChooseConfig(display, configSpec, config, configCount, numConfig)) {
                        throw new IllegalArgumentException("eglChooseConfig#2 failed");
                    } else {
                        EGLConfig configResult = filterConfig(egl, display, config);
                        if (configResult == null) {
                            throw new IllegalArgumentException("No config chosen");
                        } else {
                            return configResult;
                        }
                    }
                }
            }
        }

        abstract EGLConfig filterConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs);
    }

    private class ComponentSizeChooser extends BaseConfigChooser {
        protected int redSize;
        protected int greenSize;
        protected int blueSize;
        protected int alphaSize;
        protected int depthSize;
        protected int stencilSize;
        /**
         * One-element buffer reused by every getConfigAttrib call.
         */
        private int[] attribValue = new int[1];

        public ComponentSizeChooser(int redSize, int greenSize, int blueSize, int alphaSize, int depthSize, int stencilSize) {
            super(new int[]{12324, redSize, 12323, greenSize, 12322, blueSize, 12321, alphaSize, 12325, depthSize, 12326, stencilSize, 12344});
            this.redSize = redSize;
            this.greenSize = greenSize;
            this.blueSize = blueSize;
            this.alphaSize = alphaSize;
            this.depthSize = depthSize;
            this.stencilSize = stencilSize;
        }

        private int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
            // Falls back to defaultValue when the attribute query fails.
            return egl.eglGetConfigAttrib(display, config, attribute, this.attribValue) ? this.attribValue[0] : defaultValue;
        }

        @Override
        public EGLConfig filterConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
            EGLConfig[] candidates = configs;
            int count = configs.length;

            // Returns the first config, in EGL's order, whose depth and stencil are at least
            // depthSize and stencilSize and whose four colour sizes equal the requested ones
            // exactly. With 8,8,8,8 and depth 16, an RGBA 8888 config with depth 24 passes, but an
            // RGB 565 config fails. Returning null when nothing matches makes chooseConfig throw.
            for (int index = 0; index < count; ++index) {
                EGLConfig config = candidates[index];
                int d = this.getConfigAttrib(egl, display, config, 12325, 0);
                int s = this.getConfigAttrib(egl, display, config, 12326, 0);
                if (d >= this.depthSize && s >= this.stencilSize) {
                    int r = this.getConfigAttrib(egl, display, config, 12324, 0);
                    int g = this.getConfigAttrib(egl, display, config, 12323, 0);
                    int b = this.getConfigAttrib(egl, display, config, 12322, 0);
                    int a = this.getConfigAttrib(egl, display, config, 12321, 0);
                    if (r == this.redSize && g == this.greenSize && b == this.blueSize && a == this.alphaSize) {
                        return config;
                    }
                }
            }

            return null;
        }
    }

    private class DepthConfigChooser extends ComponentSizeChooser {
        public DepthConfigChooser(boolean glThreadManage) {
            // true asks for a 16-bit depth buffer and false for none. Colour stays at 8 bits per
            // channel and stencil at 0.
            super(8, 8, 8, 8, glThreadManage ? 16 : 0, 0);
        }
    }

    public interface ContextFactory {
        EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config, EGLContext sharedContext);

        void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context);
    }

    private class DefaultContextFactory implements ContextFactory {
        private int contextAttribKey = 12440;

        public DefaultContextFactory() {
        }

        @Override
        public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig, EGLContext shareEglContext) {
            // One key/value pair, contextAttribKey set to 2, followed by the list terminator.
            int[] attrib_list = new int[]{this.contextAttribKey, 2, 12344};

            // Returns whatever EGL gives, EGL_NO_CONTEXT included; createEglContext checks the
            // result.
            EGLContext context = egl.eglCreateContext(display, eglConfig, shareEglContext, attrib_list);
            return context;
        }

        @Override
        public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
            // On failure it logs the display, context and thread id, then throws through
            // throwEglException.
            if (!egl.eglDestroyContext(display, context)) {
                Logger.e("DefaultContextFactory", "[" + "]" + "display:" + display + " context: " + context + " tid=" + Thread.currentThread().getId());

                throwEglException("eglDestroyContex", egl.eglGetError());
            }

        }
    }

    public interface SurfaceFactory {

        EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow);

        void destroySurface3(EGL10 egl, EGLDisplay display, EGLSurface surface);
    }

    private static class WindowSurfaceFactory implements SurfaceFactory {

        private WindowSurfaceFactory() {
        }

        @Override
        public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config, Object nativeWindow) {
            EGLSurface result = null;

            // An IllegalArgumentException from eglCreateWindowSurface is logged and turned into
            // null, so createWindowSurface reports the failure as false instead of throwing.
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException exception) {
                Logger.e(TAG, "[" + "]" + "eglCreateWindowSurface" + exception);
                result = null;
            }

            return result;
        }

        @Override
        public void destroySurface3(EGL10 egl, EGLDisplay display, EGLSurface surface) {
            egl.eglDestroySurface(display, surface);
        }
    }

    /**
     * 创建EGLContext
     */
    public void createEglContext() {
        TronLog.logWithTag(TAG,"[" + this.tag + "]createEGLContext tid=" + Thread.currentThread().getId());

        // The steps run in order: display, initialise, config, then context. Each failure throws
        // RuntimeException and leaves the fields that earlier steps set in place.
        this.egl = (EGL10) EGLContext.getEGL();
        this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        if (this.eglDisplay == EGL10.EGL_NO_DISPLAY) {
            throw new RuntimeException("eglGetDisplay failed");
        } else {
            // eglInitialize fills this with the EGL major and minor version.
            int[] version = new int[2];

            if (!this.egl.eglInitialize(this.eglDisplay, version)) {
                throw new RuntimeException("eglInitialize failed");
            } else {
                this.eglConfig = this.configChooser.chooseConfig(this.egl, this.eglDisplay);
                this.eglContext = this.contextFactory.createContext(this.egl, this.eglDisplay, this.eglConfig, sharedContext);
                if (this.eglContext == null || this.eglContext == EGL10.EGL_NO_CONTEXT) {
                    // Cleared before throwing so that the null checks in later calls treat the
                    // context as not created.
                    this.eglContext = null;
                    this.throwEglError("createContext");
                }

                TronLog.logWithTag(TAG,"[" + this.tag + "]createEGLContext " + this.eglContext + " tid=" + Thread.currentThread().getId());
                // No surface exists yet, so the context is not current until createWindowSurface
                // or createDummySurface2 succeeds.
                eglSurface = null;
            }
        }
    }
    public boolean createWindowSurface() {
        TronLog.logWithTag(TAG, "[" + this.tag + "]createSurface() " + " tid=" + Thread.currentThread().getId());

        // These guards require createEglContext to have succeeded and finish2 not to have run,
        // since finish2 nulls the context and display.
        if (this.egl == null) {
            throw new RuntimeException("egl not initialized");
        } else if (this.eglDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        } else if (this.eglConfig == null) {
            throw new RuntimeException("mEglConfig not initialized");
        } else if (this.eglContext == null) {
            throw new RuntimeException("mEglContext not initialized");
        } else {
            // Drops any earlier surface first, which also unbinds the context. A failure below
            // therefore leaves no context current on this thread.
            this.releaseSurface();
            NativeRenderTarget glRenderView = renderViewRef.get();
            // A cleared reference or a view without a native window gives no surface and a false
            // return.
            if (glRenderView != null && glRenderView.getNativeWindow() != null) {
                this.eglSurface = this.surfaceFactory.createWindowSurface(this.egl, this.eglDisplay, this.eglConfig, glRenderView.getNativeWindow());
            } else {
                this.eglSurface = null;
            }

            if (this.eglSurface != null && this.eglSurface != EGL10.EGL_NO_SURFACE) {
                // Binds the context to this surface on the calling thread.
                if (!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                    int error = this.egl.eglGetError();
                    EglRenderHelper.logEglError("EglRenderHelper", "eglMakeCurrent", error);
                    return false;
                } else {
                    TronLog.logWithTag(TAG, "[" + this.tag + "]createEGLSurface() " + this.eglSurface);
                    return true;
                }
            } else {
                int error = this.egl.eglGetError();
                // Only 12299 gets its own log line, as EGL_BAD_NATIVE_WINDOW; any other code
                // returns false silently.
                if (error == 12299) {
                    Logger.e("EglRenderHelper", "[" + this.tag + "]" + "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                }

                return false;
            }
        }
    }

    public boolean createDummySurface2() {
        TronLog.logWithTag(TAG,"[" + this.tag + "]createDummySurface() " + " tid=" + Thread.currentThread().getId());
        if (this.egl == null) {
            throw new RuntimeException("egl not initialized");
        } else if (this.eglDisplay == null) {
            throw new RuntimeException("eglDisplay not initialized");
        } else if (this.eglConfig == null) {
            throw new RuntimeException("mEglConfig not initialized");
        } else if (this.eglContext == null) {
            throw new RuntimeException("mEglContext not initialized");
        } else {

            this.releaseSurface();
            // A 1x1 pbuffer lets the context become current without any window.
            this.eglSurface = this.createPbufferSurface(1, 1);
            if (this.eglSurface != null && this.eglSurface != EGL10.EGL_NO_SURFACE) {
                if (!this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext)) {
                    int error = this.egl.eglGetError();
                    EglRenderHelper.logEglError("EglRenderHelper", "eglMakeCurrent", error);
                    return false;
                } else {
                    TronLog.logWithTag(TAG,"[" + this.tag + "]createDummySurface() " + this.eglSurface);
                    return true;
                }
            } else {
                int error = this.egl.eglGetError();
                if (error == 12299) {
                    Logger.e(TAG, "[" + this.tag + "]" + "createWindowSurface returned EGL_BAD_NATIVE_WINDOW.");
                }

                return false;
            }
        }
    }

    public GL createGL2() {
        TronLog.logWithTag(TAG,"[" + this.tag + "]" + "createGL() " + " tid=" + Thread.currentThread().getId());

        // Null before createEglContext and after finish2.
        return this.eglContext != null ? this.eglContext.getGL() : null;
    }

    public int swapBuffers() {
        // Returns 12288 on success and the eglGetError code otherwise, so callers compare the
        // result with 12288. It needs a surface from one of the surface-creating methods.
        return !this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface) ? this.egl.eglGetError() : 12288;
    }

    public void destroySurface2() {
        TronLog.logWithTag(TAG,"[" + this.tag + "]" + "destroySurface() tid=" + Thread.currentThread().getId());
        // Keeps the context, so createWindowSurface can be called again later.
        this.releaseSurface();
    }

    public void finish2() {
        TronLog.logWithTag(TAG,"[" + this.tag + "]finish() tid=" + Thread.currentThread().getId());
        // eglSurface is left untouched here, so destroySurface2 releases it before this call. If
        // destroyContext throws, eglContext stays set and the display is not terminated.
        if (this.eglContext != null) {
            this.contextFactory.destroyContext(this.egl, this.eglDisplay, this.eglContext);
            this.eglContext = null;
        }

        if (this.eglDisplay != null) {
            this.egl.eglTerminate(this.eglDisplay);
            this.eglDisplay = null;
        }

    }

    public boolean isContextReady(){
        if(egl == null){
            return false;
        }

        // Checks whatever EGL state is current on the calling thread, not this helper's own
        // fields. So it returns true whenever any context, display and both surfaces are current,
        // and false before createEglContext sets egl.
        EGLContext currentContext = egl.eglGetCurrentContext();
        EGLDisplay currentDisplay = egl.eglGetCurrentDisplay();
        EGLSurface currentDraw = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        EGLSurface currentRead = egl.eglGetCurrentSurface(EGL10.EGL_READ);
        boolean eglContextReady = (currentContext != null && currentContext != EGL10.EGL_NO_CONTEXT && currentContext.getGL() != null);
        boolean eglDisplayReady = currentDisplay != null && currentDisplay != EGL10.EGL_NO_DISPLAY;
        boolean eglSurfaceDrawReady = currentDraw != null && currentDraw != EGL10.EGL_NO_SURFACE;
        boolean eglSurfaceReadReady = currentRead != null && currentRead != EGL10.EGL_NO_SURFACE;


        boolean contextReady = eglContextReady && eglDisplayReady && eglSurfaceDrawReady && eglSurfaceReadReady;
        if(!contextReady){
            Logger.e(TAG, "[" + this.tag + "]" + "Context Not Ready");
        }
        return contextReady;
    }
}
