/*
 * Rebuilds an RGB frame in one offscreen pass. Luma comes from the red channel of a 2D texture,
 * the layout InputSrFilter writes, and chroma is derived from the RGB of an external OES frame.
 * The pair is converted back with a BT.601 full-range matrix. The constructor fills a native float
 * buffer with that matrix, init compiles the program and looks up handles, and initFrameBuffer
 * creates an owned framebuffer and texture of the frame size. onDrawFrameBuffer draws into it and
 * returns that texture id; destroyFrameBuffer releases the target, and a later initFrameBuffer
 * rebuilds it.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.sr;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.texture.GlTextureHelper;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.GLUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class OutputSrFilter {

    /**
     * Log tag; the constructor prefixes it with the caller's tag, giving for example
     * "Main_OutputSF".
     */
    private String TAG = "OutputSF";
    /**
     * Only the second coordinate, used for the OES frame, goes through transformMatrix; the 2D
     * luma texture is sampled at the untransformed coordinate.
     */
    public static final String VERTEX_SHADER = "attribute vec4 position;\n" +
            "uniform mat4 transformMatrix;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "attribute vec4 inputTextureCoordinate2;\n" +
            "varying vec2 textureCoordinate;\n" +
            "varying vec2 textureCoordinate2;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "    textureCoordinate2 = (transformMatrix * inputTextureCoordinate2).xy;\n" +
            "}";


    /**
     * Y is v1.r, and Cb and Cr come from v2 through BT.601 RGB-to-chroma weights: pure red (1,0,0)
     * gives Cb -0.168736 and Cr 0.5. colorConversion then maps YCbCr back to RGB.
     */
    public static final String FRAGMENT_SHADER = "" +
            "#extension GL_OES_EGL_image_external : require\n" +
            "precision highp float;\n" +
            "varying highp vec2 textureCoordinate;\n" +
            "varying highp vec2 textureCoordinate2;\n" +

            "uniform sampler2D inputImageTexture;\n" +
            "uniform samplerExternalOES inputImageTexture2;\n" +
            "uniform mat3 colorConversion;\n" +
            " \n" +
            "void main()\n" +
            "{\n" +
            "     vec4 v1 = texture2D(inputImageTexture, textureCoordinate);\n" +
            "     vec4 v2 = texture2D(inputImageTexture2, textureCoordinate2);\n" +
            "     mediump vec3 yuv;\n" +
            "     yuv.x = v1.r;\n" +
            "     yuv.y = -0.168736 * v2.r - 0.331264 * v2.g + 0.5 * v2.b;\n" +
            "     yuv.z = 0.5 * v2.r - 0.418688 * v2.g - 0.0813124 * v2.b;\n" +
            "     lowp vec3 rgb = colorConversion  * yuv;\n" +
            "     gl_FragColor = vec4(rgb, 1.0);\n" +
            "}";


    //BT.601, which is the standard for SDTV is provided as default BT.601 full range
    public static float[] kPDD420ColorConversion601FullRange = {
            1.0f, 1.0f, 1.0f,
            0.0f, -0.343f, 1.765f,
            1.4f, -0.711f, 0.0f,
    };

    protected int glUniformTexture;
    protected int glUniformTexture2;
    protected int glAttribPosition;
    protected int glAttribTextureCoordinate;
    protected int glAttribTextureCoordinate2;
    protected int glTransformMatrixHandle;
    protected int glProgId;


    /**
     * Direct buffer in native byte order holding the nine matrix floats, as GL needs; it is
     * uploaded on every draw.
     */
    private FloatBuffer convertBuffer;
    protected int glColorConversionHandle;


    /**
     * One-element arrays owned by this filter, filled in initFrameBufferInner and released in
     * destroyFrameBuffer; null means no target.
     */
    private int[] mFrameBuffers;
    private int[] mFrameBufferTextures;
    protected boolean isInitialized;
    /**
     * Size of the current target, -1 when there is none; used as the viewport and to skip
     * rebuilding at an unchanged size.
     */
    private int mFrameWidth = -1;
    private int mFrameHeight = -1;

    /**
     * Allocates 9 floats times 4 bytes = 36 bytes for the conversion matrix once, so no per-frame
     * allocation is needed.
     */
    public OutputSrFilter(String tag) {
        TAG = tag + "_" + TAG;

        //color convert
        convertBuffer = ByteBuffer.allocateDirect(kPDD420ColorConversion601FullRange.length * Float.BYTES)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(kPDD420ColorConversion601FullRange);
        // put leaves the position at 9; rewinding lets glUniformMatrix3fv read from the first
        // element.
        convertBuffer.position(0);
    }

    public void init() {
        PlayerLogger.i(TAG,"init");
        glProgId = GlTextureHelper.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);

        glAttribPosition = GLES20.glGetAttribLocation(glProgId, "position");
        glUniformTexture = GLES20.glGetUniformLocation(glProgId,
                "inputImageTexture");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgId,
                "inputTextureCoordinate");
        glUniformTexture2 = GLES20.glGetUniformLocation(glProgId,
                "inputImageTexture2");
        glAttribTextureCoordinate2 = GLES20.glGetAttribLocation(glProgId,
                "inputTextureCoordinate2");
        glTransformMatrixHandle = GLES20.glGetUniformLocation(glProgId,
                "transformMatrix");

        glColorConversionHandle = GLES20.glGetUniformLocation(glProgId,
                "colorConversion");

        isInitialized = true;
    }

    /**
     * Returns the framebuffer's color texture id after drawing, or -1 when initFrameBuffer has not
     * run. The id is still returned when onDraw bailed out because init was not called.
     */
    public int onDrawFrameBuffer(int textureId,
                                 int inputTextureId2,
                                 final FloatBuffer vertexBuffer,
                                 final FloatBuffer textureBuffer,
                                 float[] transformMatrix) {
        if (mFrameBuffers == null || mFrameBuffers.length == 0 || mFrameBufferTextures == null || mFrameBufferTextures.length == 0) {

            return -1;
        }

        // The viewport matches the target size and is not restored afterwards.
        GLES20.glViewport(0, 0, mFrameWidth, mFrameHeight);


        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFrameBuffers[0]);
        onDraw(textureId, inputTextureId2, vertexBuffer, textureBuffer, transformMatrix);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

        if (mFrameBufferTextures != null && mFrameBufferTextures.length > 0) {
            return mFrameBufferTextures[0];
        } else {
            return -1;
        }
    }


    // IN: Y from a 2D texture, UV from an OES texture; OUT: RGB into the frame buffer
    private void onDraw(int textureId,
                        int textureId2,
                        final FloatBuffer vertexBuffer,
                        final FloatBuffer textureBuffer,
                        float[] transformMatrix) {
        if (!isInitialized) {
            PlayerLogger.e(TAG,"onDraw fail , not initialized");
            return;
        }

        GLES20.glUseProgram(glProgId);
        GLUtil.checkGlError(TAG, "glUseProgram");


        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribPosition, 2,
                GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        GLUtil.checkGlError(TAG, "glAttribPosition");

        // The same coordinates feed both texture attributes; the vertex shader transforms only the
        // second set.
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate2, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate2);

        GLUtil.checkGlError(TAG, "glAttribTextureCoordinate");

        // Uploaded with transpose false, so each array triple is a column: R = Y + 1.4 Cr, G = Y -
        // 0.343 Cb - 0.711 Cr, B = Y + 1.765 Cb. With Y 0.5, Cb 0 and Cr 0.1 this gives 0.64,
        // 0.4289 and 0.5.
        GLES20.glUniformMatrix3fv(glColorConversionHandle, 1, false, convertBuffer);

        GLES20.glUniformMatrix4fv(glTransformMatrixHandle, 1, false, transformMatrix, 0);

        // An id of -1 skips binding, leaving whatever texture unit 0 already holds for the luma
        // sampler.
        if (textureId != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            GLES20.glUniform1i(glUniformTexture, 0);
            GLUtil.checkGlError(TAG, "glBindTexture1");
        }
        // The chroma source goes on unit 1, so it does not replace the luma texture on unit 0.
        if (textureId2 != -1) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId2);
            GLES20.glUniform1i(glUniformTexture2, 1);
            GLUtil.checkGlError(TAG, "glBindTexture2");
        }

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLUtil.checkGlError(TAG, "glDrawArrays");

        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate2);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);

    }


    /**
     * Does nothing when the size equals the current positive size and a framebuffer exists; any
     * other size deletes the old target and creates one at the new size.
     */
    public void initFrameBuffer(int width, int height) {

        if (mFrameWidth > 0 && mFrameHeight > 0 && mFrameWidth == width && mFrameHeight == height && mFrameBuffers != null) {
            return;
        }

        destroyFrameBufferInner(width, height);

        if (mFrameBuffers == null) {
            initFrameBufferInner(width, height);
        }
    }

    /**
     * Deletes the owned texture and framebuffer and resets the size to -1, so the next
     * initFrameBuffer rebuilds at any size.
     */
    public void destroyFrameBuffer() {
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
     * Only tears down when a framebuffer exists, so the first initFrameBuffer call deletes
     * nothing.
     */
    private void destroyFrameBufferInner(int newWidth, int newHeight) {
        if (mFrameBuffers != null) {
            destroyFrameBuffer();
        }
    }

    /**
     * Hands one-element arrays and the frame size to GlTextureHelper.createFramebuffers; the ids
     * left in them are what onDrawFrameBuffer binds and returns.
     */
    private void initFrameBufferInner(int width, int height) {
        if (mFrameBuffers == null) {
            mFrameWidth = width;
            mFrameHeight = height;

            mFrameBuffers = new int[1];
            mFrameBufferTextures = new int[1];

            GlTextureHelper.createFramebuffers(mFrameBuffers, mFrameBufferTextures, width, height);

        }
    }


}
