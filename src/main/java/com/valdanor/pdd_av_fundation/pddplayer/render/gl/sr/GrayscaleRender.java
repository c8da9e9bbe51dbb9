/*
 * Draws an external OES video frame into a caller-supplied 2D texture through a framebuffer,
 * storing one luma value per pixel computed from the frame's RGB. The caller first runs init on a
 * thread with a current GL context to build the program and look up its locations. Next it calls
 * configure, which attaches the given texture to a new framebuffer at the target size. renderFrame
 * is then called per frame: it sets the viewport, binds that framebuffer and hands the actual draw
 * to drawTexture. renderFrame returns false until configure has stored textures and framebuffers,
 * and drawTexture returns false until init has run.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.sr;

import android.opengl.GLES11Ext;
import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.gl.texture.GlTextureHelper;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.GlErrorChecker;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.nio.FloatBuffer;

/**
 * 将外部OES纹理渲染为灰度图，输出到帧缓冲绑定的纹理中。
 * */
public class GrayscaleRender {

    private String logTag = "InputSF";

    public GrayscaleRender(String tag) {
        // The caller's tag becomes a prefix, so a tag "SrRender#avpai#42" yields
        // "SrRender#avpai#42_InputSF".
        logTag = tag + "_" + logTag;
    }
    //顶点着色器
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
     * 片段着色器 灰度化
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

    // input texture
    private int textureUniform;
    /**
     * Program locations are filled in by init and stay 0 until then, which is why drawTexture
     * checks initialized before using them.
     */
    private int transformUniform;
    private int positionAttrib;
    private int texCoordAttrib;

    /**
     * The inited program id.
     */
    private int programId;
    /**
     * Set only by init; drawTexture refuses to draw while it is false.
     */
    private boolean initialized;
    /**
     * Texture ids handed in through configure; releaseBuffers deletes the first entry with
     * glDeleteTextures, so the id given here is deleted by this object when the size changes.
     */
    private int[] textures;
    private int[] framebuffers;
    /**
     * -1 means nothing is configured; configure keeps the current buffers only when both values
     * are positive and equal the requested size.
     */
    private int width = -1;
    private int height = -1;

    /**
     * Init
     */
    public void init() {
        PlayerLogger.i(logTag, "init");
        programId = GlTextureHelper.createProgram(VERTEX_SHADER, FRAGMENT_SHADER);
        textureUniform = GLES20.glGetUniformLocation(programId, "inputImageTexture");
        positionAttrib = GLES20.glGetAttribLocation(programId, "position");
        texCoordAttrib = GLES20.glGetAttribLocation(programId, "inputTextureCoordinate");
        transformUniform = GLES20.glGetUniformLocation(programId, "transformMatrix");
        initialized = true;
    }

    /**
     * 配置输出大小(是输入的大小)
     *
     * @param targetWidth  输出大小
     * @param targetHeight 输出大小
     */
    public void configure(int[] textures, int targetWidth, int targetHeight) {
        // With the same positive size and an existing framebuffer nothing changes, and the
        // textures argument of this call is not used.
        if (width > 0 && height > 0
                && width == targetWidth
                && height == targetHeight) {
            //在用中
            if (framebuffers != null) {
                return;
            }
        }

        //释放掉之前的缓存
        releaseBuffers(targetWidth, targetHeight);

        //创建
        if (framebuffers == null) {
            // releaseBuffers has just set framebuffers to null, so this runs whenever the early
            // return above was not taken.
            createFramebuffers(textures, targetWidth, targetHeight);
        }
    }

    /**
     * Deletes one texture and one framebuffer (count 1, offset 0) and resets the size to -1, so
     * the next configure rebuilds from scratch.
     */
    private void releaseBuffers(int targetWidth, int targetHeight) {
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
     * Generates one framebuffer and attaches the given texture as color attachment 0 at mip level
     * 0. No storage is allocated here, so the texture's size comes from whoever created it. Both
     * bindings go back to 0 after the attach, so later drawing does not land in this framebuffer
     * by accident.
     */
    private void createFramebuffers(int[] textures, int targetWidth, int targetHeight) {
        if (framebuffers == null) {
            this.width = targetWidth;
            this.height = targetHeight;

            // create framebuffers
            framebuffers = new int[1];
            this.textures = textures;

            GLES20.glGenFramebuffers(framebuffers.length, framebuffers, 0);
            for (int i = 0; i < textures.length; i++) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[i]);
                GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, this.textures[i], 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            }
        }
    }

    /**
     * Draws a 4-vertex triangle strip, reading 2 floats per vertex (8 floats in all) from each
     * buffer and sampling textureId on unit 0 as an external OES texture. Afterwards it disables
     * both attribute arrays and unbinds the OES texture, leaving the program bound. It returns
     * false before touching GL state when init has not run or the id is not a texture.
     */
    private boolean drawTexture(int textureId, FloatBuffer vertexCoordBuffer, FloatBuffer textureCoordBuffer,
                                float[] transformMatrix) {
        if (!initialized) {
            return false;
        }

        if (!GLES20.glIsTexture(textureId)) {
            PlayerLogger.e(logTag, "onDraw fail textureId is invalid");
            return false;
        }
        GLES20.glUseProgram(programId);
        GlErrorChecker.checkGlError(logTag, "glUseProgram");

        // Rewinds the buffer so GL reads from its start even if the caller left the position
        // elsewhere.
        vertexCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(positionAttrib, 2, GLES20.GL_FLOAT, false, 0, vertexCoordBuffer);
        GLES20.glEnableVertexAttribArray(positionAttrib);
        GlErrorChecker.checkGlError(logTag, "glAttribPosition");

        textureCoordBuffer.position(0);
        GLES20.glVertexAttribPointer(texCoordAttrib, 2, GLES20.GL_FLOAT, false, 0, textureCoordBuffer);
        GLES20.glEnableVertexAttribArray(texCoordAttrib);
        GlErrorChecker.checkGlError(logTag, "glAttribTextureCoordinate");

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glUniform1i(textureUniform, 0);

        // The 16 floats are read from offset 0 in column-major order (transpose false); the vertex
        // shader applies them to the texture coordinates only, not to the positions.
        GLES20.glUniformMatrix4fv(transformUniform, 1, false, transformMatrix, 0);

        // Draw texture
        GlErrorChecker.checkGlError(logTag, "glBindTexture");
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GlErrorChecker.checkGlError(logTag, "glDrawArrays");
        GLES20.glDisableVertexAttribArray(positionAttrib);
        GLES20.glDisableVertexAttribArray(texCoordAttrib);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, 0);
        return true;
    }

    /**
     * Draws the texture as grayscale into the configured framebuffer.
     */
    public boolean renderFrame(int textureId,
                          FloatBuffer vertexCoorBuffer,
                          FloatBuffer textureBuffer,
                          float[] transformMatrix) {

        // Without a prior configure there is no target, so it returns false without binding
        // anything.
        if (framebuffers == null || framebuffers.length == 0
                || textures == null || textures.length == 0) {
            return false;
        }

        // The viewport matches the configured texture size so the quad covers the whole target
        // texture.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffers[0]);
        boolean result = drawTexture(textureId, vertexCoorBuffer, textureBuffer, transformMatrix);
        // The default framebuffer is restored whether or not the draw succeeded.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        return result;
    }

}
