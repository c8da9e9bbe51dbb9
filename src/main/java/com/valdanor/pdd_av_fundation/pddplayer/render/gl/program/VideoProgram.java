/*
 * Draws an external OES texture, either straight to the current target with onDraw or into an
 * offscreen framebuffer with onDrawFrameBuffer, which returns that framebuffer's texture for later
 * passes. Unlike ImageProgram, transformMatrix transforms texture coordinates, not positions. The
 * constructor picks a mediump or highp fragment shader from an AB flag, and init() links the
 * program and caches handles. initFrameBuffer must run with the frame size before
 * onDrawFrameBuffer; until then the input texture is returned unchanged. Each GL check in onDraw
 * either records the first error into glError or calls GLUtil.checkGlError, depending on
 * PlayerConfig.enableGlErrorRecord.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.program;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.media.tronplayer.config.PlayerConfig;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.gl.FrameBufferUtil;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.GLUtil;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.TextureUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.nio.FloatBuffer;

public class VideoProgram extends BaseProgram {
    private static final String TAG = "SurfaceTextureFilter";
    private String LOG_PREFIX = "" + SafeCalls.objectHash(this);
    private static final String VERTEX_SHADER_EXT = "uniform mat4 transformMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (transformMatrix * inputTextureCoordinate).xy;\n" +
            "}";

    private static final String FRAGMENT_SHADER_EXT = "#extension GL_OES_EGL_image_external : require\n" + "precision highp float;\n" + "varying highp vec2 textureCoordinate;\n" + "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    private static final String FRAGMENT_SHADER_EXT_MEDIUMP = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n" + "varying vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
            "}\n";

    private static final String CAPP_KEY = "pinduoduo_Android";
    private static final String CAPP_BUSINESS_ID_KEY = "";
    private static final String EXP_KEY = "pddplayer_core_enhance_config";
    /**
     * One-element arrays holding the framebuffer name and its texture; null means nothing is
     * allocated.
     */
    protected int[] mFrameBuffers;
    protected int[] mFrameBufferTextures;
    /**
     * Size of the offscreen target; -1 means unset, and destroyFrameBuffer resets it to -1.
     */
    protected int mFrameWidth = -1;
    protected int mFrameHeight = -1;

    public VideoProgram() {
        vertexShader = VERTEX_SHADER_EXT;
        // The flag defaults to false, so the highp shader is used unless the experiment turns it
        // on.
        if (PlayerConfig.getAbBoolean("ab_enable_mediump_shader_6390", false)) {
            fragmentShader = FRAGMENT_SHADER_EXT_MEDIUMP;
        } else {
            fragmentShader = FRAGMENT_SHADER_EXT;
        }
    }

    @Override
    public void init() {
        glProgId = loadProgram(vertexShader, fragmentShader);
        glAttribPosition = GLES20.glGetAttribLocation(glProgId, "position");
        recordGlError(TAG, "glGetAttribLocation");
        glUniformTexture = GLES20.glGetUniformLocation(glProgId, "inputImageTexture");
        recordGlError(TAG, "glGetUniformLocation");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgId, "inputTextureCoordinate");
        mTransformMatrixHandle = GLES20.glGetUniformLocation(glProgId, "transformMatrix");
        isInitialized = true;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexCoords, FloatBuffer textureCoords, float[] transformMatrix) {
        if (!isInitialized) {
            return;
        }
        if (!TextureUtil.isTextureValid(textureId)) {
            PlayerLogger.e(TAG, LOG_PREFIX, "onDraw fail textureId is invalid");
            return;
        }
        // Draw the textures.
        GLES20.glUseProgram(glProgId);
        // With recording on, only the first error is kept and later checks are skipped; otherwise
        // every step is checked.
        if (PlayerConfig.enableGlErrorRecord) {
            if (glError == 0) {
                glError = GLUtil.checkGlErrorNew(TAG, "glUseProgram");
            }
        } else {
            GLUtil.checkGlError(TAG, "glUseProgram");
        }
        vertexCoords.position(0);
        // Setting the pointer before enabling the array is fine; both only need to happen before
        // glDrawArrays.
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexCoords);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        if (PlayerConfig.enableGlErrorRecord) {
            if (glError == 0) {
                glError = GLUtil.checkGlErrorNew(TAG, "glAttribPosition");
            }
        } else {
            GLUtil.checkGlError(TAG, "glAttribPosition");
        }
        textureCoords.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);
        if (PlayerConfig.enableGlErrorRecord) {
            if (glError == 0) {
                glError = GLUtil.checkGlErrorNew(TAG, "glAttribTextureCoordinate");
            }
        } else {
            GLUtil.checkGlError(TAG, "glAttribTextureCoordinate");
        }
        // Bind the external texture to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        // The external target matches the samplerExternalOES uniform; a texture bound to
        // GL_TEXTURE_2D would not feed this sampler.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(glUniformTexture, 0);
        if (PlayerConfig.enableGlErrorRecord) {
            if (glError == 0) {
                glError = GLUtil.checkGlErrorNew(TAG, "glBindTexture");
            }
        } else {
            GLUtil.checkGlError(TAG, "glBindTexture");
        }
        // The shader applies this to inputTextureCoordinate; for example, a matrix that maps y to
        // 1 - y turns (0,0) into (0,1), flipping the image vertically.
        GLES20.glUniformMatrix4fv(mTransformMatrixHandle, 1, false, transformMatrix, 0);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        if (PlayerConfig.enableGlErrorRecord) {
            if (glError == 0) {
                glError = GLUtil.checkGlErrorNew(TAG, "glDrawArrays");
            }
        } else {
            GLUtil.checkGlError(TAG, "glDrawArrays");
        }
        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        if (PlayerConfig.enableGlErrorRecord) {
            if (glError == 0) {
                glError = GLUtil.checkGlErrorNew(TAG, "glAfterDraw");
            }
        } else {
            GLUtil.checkGlError(TAG, "glAfterDraw");
        }
    }

    public int onDrawFrameBuffer(int textureId, FloatBuffer vertexCoords, FloatBuffer textureCoords, float[] transformMatrix) {
        // Without an allocated framebuffer the input texture is returned unchanged, so callers can
        // use the result either way.
        if (mFrameBuffers == null || mFrameBuffers.length == 0) {
            return textureId;
        }
        if (mFrameBufferTextures == null || mFrameBufferTextures.length == 0) {
            return textureId;
        }
        // The viewport is set to the framebuffer size so the draw fills the whole offscreen
        // texture; it is not restored, so on-screen drawing afterwards must set its own viewport.
        GLES20.glViewport(0, 0, mFrameWidth, mFrameHeight);
        recordGlError(TAG, "glViewport");
        // ----- step1 bind the frame buffer -----
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, SafeCalls.get(mFrameBuffers, 0));
        recordGlError(TAG, "glBindFramebuffer");
        // ----- step2 draw into the bound frame buffer -----
        onDraw(textureId, vertexCoords, textureCoords, transformMatrix);
        // ----- step3 unbind and return the frame buffer texture -----
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        // Returns the texture paired with the framebuffer, which now holds the drawn frame.
        return SafeCalls.get(mFrameBufferTextures, 0);
    }

    /**
     * Only records the size and allocates nothing; initFrameBuffer compares against these values,
     * so a size that differs there causes a rebuild.
     */
    public void setImageSize(int width, int height) {
        PlayerLogger.i(TAG, LOG_PREFIX, "setImageSize size: " + width + "*" + height);
        mFrameWidth = width;
        mFrameHeight = height;
    }

    public void initFrameBuffer(int imageWidth, int imageHeight) {
        // Rebuilds when the size is unset, has changed, or no buffers exist. For example, buffers
        // at 720x1280 called with 1080x1920 are destroyed and recreated at the new size, while the
        // same size with buffers present does nothing.
        if (mFrameWidth <= 0 || mFrameHeight <= 0 || mFrameWidth != imageWidth || mFrameHeight != imageHeight || mFrameBuffers == null) {
            destroyFrameBufferInner(imageWidth, imageHeight);
            // After the destroy above mFrameBuffers is null, so allocation goes ahead at the
            // requested size.
            if (mFrameBuffers == null) {
                initFrameBufferInner(imageWidth, imageHeight);
            }
        }
    }

    public void destroyFrameBuffer() {
        if (mFrameBufferTextures != null) {
            // Count 1 matches the one-element arrays; nulling them lets initFrameBuffer see that a
            // rebuild is needed.
            GLES20.glDeleteTextures(1, mFrameBufferTextures, 0);
            mFrameBufferTextures = null;
        }
        if (mFrameBuffers != null) {
            GLES20.glDeleteFramebuffers(1, mFrameBuffers, 0);
            mFrameBuffers = null;
        }
        mFrameWidth = -1;
        mFrameHeight = -1;
    }

    private void destroyFrameBufferInner(int imageWidth, int imageHeight) {
        if (mFrameBuffers != null) {
            destroyFrameBuffer();
        }
    }

    private void initFrameBufferInner(int imageWidth, int imageHeight) {
        // Returns early so that a repeat call cannot overwrite arrays that still hold live GL
        // names.
        if (mFrameBuffers != null) {
            return;
        }
        mFrameWidth = imageWidth;
        mFrameHeight = imageHeight;
        mFrameBuffers = new int[1];
        mFrameBufferTextures = new int[1];
        FrameBufferUtil.createFrameBuffer(mFrameBuffers, mFrameBufferTextures, imageWidth, imageHeight);
    }

}
