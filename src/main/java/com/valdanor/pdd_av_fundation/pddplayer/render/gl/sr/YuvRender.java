/*
 * Combines a luma texture with the chroma of an external OES frame and renders the RGB result into
 * its own offscreen texture. The constructor packs yuvToRgbMatrix into a direct float buffer. init
 * builds the program and looks up its locations, and configure creates one framebuffer and one
 * texture at the requested size through GlTextureHelper. renderFrame draws into that framebuffer
 * and returns the texture id, or -1 until configure has run; release frees the pair and resets the
 * size.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.sr;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.texture.GlTextureHelper;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.GlErrorChecker;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL-ES YUV to RGB Render.
 */
public class YuvRender {

    private String logTag = "OutputSF";

    public YuvRender(String tag) {
        logTag = tag + "_" + logTag;
        // Direct buffer in native byte order with room for 9 floats of 4 bytes each, the form
        // glUniformMatrix3fv reads. The position is reset to 0 after put so GL starts at the first
        // element.
        colorMatrixBuffer = ByteBuffer.allocateDirect(yuvToRgbMatrix.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer()
                .put(yuvToRgbMatrix);
        colorMatrixBuffer.position(0);
    }

    /**
     * drawFrame feeds both coordinates from the same buffer; only the coordinate used for the OES
     * chroma frame is multiplied by transformMatrix.
     */
    public static final String VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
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
     * Luma is the red channel of the first texture. U and V come from the second texture's RGB
     * using the listed weights, colorConversion maps YUV back to RGB, and alpha is fixed at 1.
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
    /**
     * GL reads these floats column-major (transpose false), so for yuv = (Y, U, V) the result is R
     * = Y + 1.4V, G = Y - 0.343U - 0.711V, B = Y + 1.765U. Example: Y 0.5, U 0.1, V 0 gives R 0.5,
     * G 0.4657, B 0.6765.
     */
    public static float[] yuvToRgbMatrix = {
            1, 1, 1,                // column 0   1 1 1
            0, -0.343f, 1.765f,     // column 1   0 -0.343 1.765
            1.4f, -0.711f, 0,       // column 2   1.4 -0.711 0
    };
    // input texture
    protected int lumaTextureUniform;
    // second input texture
    protected int chromaTextureUniform;

    protected int transformUniform;
    protected int positionAttrib;
    protected int texCoordAttrib;
    protected int texCoord2Attrib;
    protected int colorConversionUniform;

    /**
     * The inited program id.
     */
    protected int programId;
    /**
     * -1 means not configured; configure reuses the buffers only when both values are positive and
     * match the request.
     */
    private int width = -1;
    private int height = -1;
    private int[] textures;
    private int[] framebuffers;
    protected boolean initialized;
    private FloatBuffer colorMatrixBuffer;

    /**
     * Init
     */
    public void init() {
        PlayerLogger.i(logTag, "init");
        programId = GlTextureHelper.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        lumaTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        chromaTextureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture2");
        texCoord2Attrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate2");
        transformUniform = GLES20.glGetUniformLocation(programId, "transformMatrix");
        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        colorConversionUniform = GLES20.glGetUniformLocation(programId, "colorConversion");
        initialized = true;
    }

    /**
     * Frees the current pair only when a framebuffer exists, which keeps the state unchanged when
     * nothing was created yet.
     */
    private void resetBuffers(int w, int h) {
        if (framebuffers != null) {
            release();
        }
    }

    /**
     * Example: configure(1080, 1920) twice keeps the first pair, while a later configure(960,
     * 1706) releases it and creates a new one at that size.
     */
    public void configure(int w, int h) {
        if (width > 0 && height > 0
                && width == w
                && height == h) {
            //在用中
            if (framebuffers != null) {
                return;
            }
        }

        //释放掉之前的缓存
        resetBuffers(w, h);

        //创建
        if (framebuffers == null) {
            createFramebuffers(w, h);
        }
    }

    /**
     * Deletes one texture and one framebuffer and resets the size to -1, so the next configure
     * recreates both.
     */
    public void release() {
        if (textures != null) {
            GLES20.glDeleteTextures(1, textures, 0);
            textures = null;
        }

        if (framebuffers != null) {
            GLES20.glDeleteFramebuffers(1, framebuffers, 0);
            framebuffers = null;
        }
        width = -1;
        height = -1;
    }

    /**
     * Binds lumaTexture to unit 0 as GL_TEXTURE_2D and chromaTexture to unit 1 as an OES texture;
     * passing -1 skips that unit, and the shader then samples whatever is bound there. When init
     * has not run it logs and returns without drawing, and renderFrame still returns its texture
     * id.
     */
    private void drawFrame(int lumaTexture,
                          int chromaTexture,
                          FloatBuffer vertexCoorBuffer,
                          FloatBuffer textureBuffer,
                          float[] transformMatrix) {
        if (!initialized) {
            PlayerLogger.e(logTag, "onDraw fail , not initialized");
            return;
        }

        // common section
        GLES20.glUseProgram(programId);
        GlErrorChecker.checkGlError(logTag, "glUseProgram");

        vertexCoorBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexCoorBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GlErrorChecker.checkGlError(logTag, "glAttribPosition");

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        // Rewound again because the same buffer feeds the second coordinate attribute as well.
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoord2Attrib, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(texCoord2Attrib);
        GlErrorChecker.checkGlError(logTag, "glAttribTextureCoordinate");

        // The matrix is uploaded on every draw from the buffer built in the constructor.
        GLES20.glUniformMatrix3fv(colorConversionUniform, 1, false, colorMatrixBuffer);
        GLES20.glUniformMatrix4fv(transformUniform,1,false,transformMatrix,0);

        if (lumaTexture != -1) {
            // pass input texture
            // index 0
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, lumaTexture);
            GLES20.glUniform1i(lumaTextureUniform, 0);
            GlErrorChecker.checkGlError(logTag, "glBindTexture1");
        }
        if (chromaTexture != -1) {
            // pass other input texture
            // index 1
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, chromaTexture);
            GLES20.glUniform1i(chromaTextureUniform, 1);
            GlErrorChecker.checkGlError(logTag, "glBindTexture2");
        }

        // Draw texture
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlErrorChecker.checkGlError(logTag, "glDrawArrays");

        // common section
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glDisableVertexAttribArray(texCoord2Attrib);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    /**
     * Records the size first, then lets GlTextureHelper fill both one-element arrays with a
     * framebuffer and a texture of that size.
     */
    private void createFramebuffers(int targetWidth, int targetHeight) {
        if (framebuffers == null) {
            this.width = targetWidth;
            this.height = targetHeight;
            // create framebuffers
            framebuffers = new int[1];
            textures = new int[1];
             GlTextureHelper.createFramebuffers(framebuffers, textures, targetWidth, targetHeight);
        }
    }

    public int renderFrame(int lumaTexture,
                              int chromaTexture,
                              FloatBuffer vertexCoorBuffer,
                              FloatBuffer textureBuffer,
                              float[] transformMatrix) {

        // Returns -1 when configure has not run; VideoSrRender treats any negative value as a
        // failed frame.
        if (framebuffers == null || framebuffers.length == 0
                ||textures == null || textures.length == 0) {
            return -1;
        }

        // The viewport matches the configured size, which VideoSrRender sets to twice the frame
        // size.
        GLES20.glViewport(0, 0, width, height);
        // 设置将要渲染的FrameBuffer对象引用
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        drawFrame(lumaTexture, chromaTexture, vertexCoorBuffer, textureBuffer, transformMatrix);
        // VideoSrRender relies on the default framebuffer being bound again here before
        // FrameOutputRender draws.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (textures != null && textures.length > 0) {
            return textures[0];
        }
        return -1;
    }
}
