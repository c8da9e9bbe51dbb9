/*
 * Converts an external OES video frame into a luminance image by rendering it into an offscreen
 * framebuffer. It writes 0.299R + 0.587G + 0.114B into the red channel and 1.0 into green, blue
 * and alpha. init compiles the program and looks up its handles, initFrameBuffer attaches a
 * caller-supplied 2D texture of the frame size to a new framebuffer, and onDrawFrameBuffer then
 * draws one quad into it. All calls need a current GL context on the calling thread: without init
 * the draw returns false, and without initFrameBuffer it returns false before touching GL.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.sr;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.texture.GlTextureHelper;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.GLUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.nio.FloatBuffer;

public class InputSrFilter {

    /**
     * Log tag; the constructor prefixes it with the caller's tag, so a tag of "Main" gives
     * "Main_InputSF".
     */
    private String TAG = "InputSF";
    /**
     * Passes positions through unchanged and multiplies each texture coordinate by
     * transformMatrix, so the caller's matrix decides which part of the external frame is sampled.
     */
    public static final String VERTEX_SHADER = "" +
            "uniform mat4 transformMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            " \n" +
            "varying vec2 textureCoordinate;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = (transformMatrix * inputTextureCoordinate).xy;\n" +
            "}";

    /**
     * Samples the external texture and outputs the BT.601 luma weights in red; a white texel gives
     * 0.299 + 0.587 + 0.114 = 1.0.
     */
    private static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "uniform samplerExternalOES inputImageTexture;\n" +
            "void main() {\n" +
            "    vec4 v1  = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    float f  = v1.r * 0.2990 + v1.g * 0.5870 + v1.b * 0.1140;\n" +
            "    gl_FragColor = vec4(f,1.0,1.0,1.0);\n" +
            "}\n";


    //色彩空间
    private int glProgId;
    private int glUniformTexture;
    private int glAttribPosition;
    private int glAttribTextureCoordinate;
    private int glTransformMatrixHandle;
    /**
     * Single framebuffer handle created in initFrameBufferInner; null means there is no render
     * target yet and draws are refused.
     */
    private int[] mFrameBuffers;
    /**
     * Holds the caller's texture array by reference; its first entry is the color attachment and
     * is deleted by this class when the size changes.
     */
    private int[] mFrameBufferTextures;
    private boolean isInitialized;
    /**
     * Size of the current target, -1 when there is none; used as the viewport and to detect a size
     * change.
     */
    private int mFrameWidth = -1;
    private int mFrameHeight = -1;

    public InputSrFilter(String tag) {
        TAG = tag + "_" + TAG;
    }

    public void init() {
        PlayerLogger.i(TAG,"init");

        //色彩空间
        glProgId = GlTextureHelper.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        glAttribPosition = GLES20.glGetAttribLocation(glProgId, "position");
        glUniformTexture = GLES20.glGetUniformLocation(glProgId,
                "inputImageTexture");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgId,
                "inputTextureCoordinate");
        glTransformMatrixHandle = GLES20.glGetUniformLocation(glProgId,
                "transformMatrix");

        isInitialized = true;
    }


    /**
     * Returns whether the quad was drawn; false means no framebuffer yet, init not called, or
     * textureId not naming a texture.
     */
    public boolean onDrawFrameBuffer(int textureId,
                                     final FloatBuffer vertexBuffer,
                                     final FloatBuffer textureBuffer,
                                     float[] transformMatrix) {
        if (mFrameBuffers == null || mFrameBuffers.length == 0 || mFrameBufferTextures == null || mFrameBufferTextures.length == 0) {

            return false;
        }

        // The viewport is set to the target size and not restored, so the caller must reset it
        // before drawing elsewhere.
        GLES20.glViewport(0, 0, mFrameWidth, mFrameHeight);


        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
        boolean ret = onDraw(textureId, vertexBuffer, textureBuffer, transformMatrix);
        // Framebuffer 0 is rebound even when onDraw fails, so later draws go to the default
        // framebuffer.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        return ret;
    }


    // IN: OES texture, OUT: luminance in the R channel
    private boolean onDraw(int textureId,
                           final FloatBuffer vertexBuffer,
                           final FloatBuffer textureBuffer,
                           float[] transformMatrix) {
        if (!isInitialized) {

            return false;
        }

        // glIsTexture is false for ids that do not name a texture object, so the draw is skipped
        // and logged instead.
        if (!GLES20.glIsTexture(textureId)) {
            PlayerLogger.e(TAG,"onDraw fail textureId is invalid");
            return false;
        }

        GLES20.glUseProgram(glProgId);
        GLUtil.checkGlError(TAG, "glUseProgram");
        // glVertexAttribPointer reads from the buffer's current position, so it is rewound first;
        // each vertex uses two floats.
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribPosition, 2,
                GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        GLUtil.checkGlError(TAG, "glAttribPosition");

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);
        GLUtil.checkGlError(TAG, "glAttribTextureCoordinate");

        // The OES sampler reads texture unit 0, matching the value given to the sampler uniform
        // below.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(glUniformTexture, 0);
        GLES20.glUniformMatrix4fv(glTransformMatrixHandle, 1, false, transformMatrix, 0);
        GLUtil.checkGlError(TAG, "glBindTexture");


        // Four vertices as a triangle strip form one quad, so both buffers must hold at least
        // eight floats.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLUtil.checkGlError(TAG, "glDrawArrays");

        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);

        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);


        return true;
    }


    /**
     * Rebuilds only on a size change. A first call at 1280x720 creates the target. Repeating
     * 1280x720 returns at once, even with different textures. Then 1920x1080 deletes the old
     * framebuffer and texture and attaches the new textures.
     */
    public void initFrameBuffer(int textures[], int width, int height) {

        if (mFrameWidth > 0 && mFrameHeight > 0 && mFrameWidth == width && mFrameHeight == height && mFrameBuffers != null) {
            return;
        }

        destroyFrameBufferInner(width, height);

        if (mFrameBuffers == null) {
            initFrameBufferInner(textures, width, height);
        }
    }

    /**
     * Deletes the first attached texture, which came from the caller, and the framebuffer, then
     * marks the size unknown so initFrameBuffer rebuilds.
     */
    private void destroyFrameBufferInner(int newWidth, int newHeight) {
        if (mFrameBufferTextures != null) {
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

    /**
     * The parameter shadows the field, hence the explicit this. Texture i is attached as color
     * attachment 0 of framebuffer i. Both bindings are reset to 0 afterwards, so later GL calls do
     * not act on them.
     */
    private void initFrameBufferInner(int[] mFrameBufferTextures, int width, int height) {
        if (mFrameBuffers == null) {
            mFrameWidth = width;
            mFrameHeight = height;


            mFrameBuffers = new int[1];
            this.mFrameBufferTextures = mFrameBufferTextures;

            GLES20.glGenFramebuffers(mFrameBuffers.length, mFrameBuffers, 0);
            for (int i = 0; i < this.mFrameBufferTextures.length; i++) {

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.mFrameBufferTextures[i]);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[i]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, this.mFrameBufferTextures[i], 0);

                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            }

        }
    }

}
