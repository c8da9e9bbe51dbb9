/*
 * Draws an ordinary 2D texture as a four-vertex triangle strip. The vertex shader multiplies each
 * position by transformMatrix and passes the texture coordinate through, and the fragment shader
 * samples the bound texture. The constructor picks the shaders, init() builds the program and
 * caches its handles, and onDraw does nothing until init() has run.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.program;

import android.opengl.GLES20;

import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.GLUtil;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.TextureUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.nio.FloatBuffer;

public class ImageProgram extends BaseProgram {
    private static final String TAG = "ImageProgram";

    private static final String IMG_VERTEX_SHADER = "uniform mat4 transformMatrix;\n" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main() {\n" +
                "    gl_Position = transformMatrix * position;\n" +
                "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";

    //只显示一张图,也可以做别的...
    private static final String IMG_FRAGMENT_SHADER = "precision mediump float;\n" +
                "varying vec2 textureCoordinate;\n" +
                "uniform sampler2D inputImageTexture;\n" +
                "void main() {\n" +
                "    gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n" +
                "}";

    private String LOG_PREFIX = "" + SafeCalls.objectHash(this);

    public ImageProgram() {
        vertexShader = IMG_VERTEX_SHADER;
        fragmentShader = IMG_FRAGMENT_SHADER;
    }

    @Override
    public void init() {
        glProgId = loadProgram(vertexShader, fragmentShader);
        glAttribPosition = GLES20.glGetAttribLocation(glProgId, "position");
        glUniformTexture = GLES20.glGetUniformLocation(glProgId, "inputImageTexture");
        glAttribTextureCoordinate = GLES20.glGetAttribLocation(glProgId, "inputTextureCoordinate");
        mTransformMatrixHandle = GLES20.glGetUniformLocation(glProgId, "transformMatrix");
        isInitialized = true;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer vertexCoords, FloatBuffer textureCoords, float[] transformMatrix) {

        if (!isInitialized) {
            return;
        }

        // An invalid texture id is logged and the draw is skipped, leaving GL state untouched.
        if (!TextureUtil.isTextureValid(textureId)) {
            PlayerLogger.e(TAG,LOG_PREFIX, "onDraw fail textureId is invalid");
            return;
        }

        GLES20.glUseProgram(glProgId);
        GLUtil.checkGlError(TAG,"glUseProgram");
        // Rewinding to 0 makes GL read from the first vertex even if the caller advanced the
        // buffer.
        vertexCoords.position(0);
        GLES20.glEnableVertexAttribArray(glAttribPosition);
        // Each vertex is two tightly packed floats (stride 0), so a quad needs 8 floats in each
        // buffer.
        GLES20.glVertexAttribPointer(glAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexCoords);
        GLUtil.checkGlError(TAG,"glAttribPosition");

        textureCoords.position(0);
        GLES20.glEnableVertexAttribArray(glAttribTextureCoordinate);
        GLES20.glVertexAttribPointer(glAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureCoords);
        GLUtil.checkGlError(TAG,"glAttribTextureCoordinate");

        // Bind the texture to texture unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        // The sampler uniform is set to 0 to match texture unit GL_TEXTURE0 chosen just above.
        GLES20.glUniform1i(glUniformTexture, 0);
        GLUtil.checkGlError(TAG,"glBindTexture");

        // Here the matrix moves the positions, unlike VideoProgram, which applies it to texture
        // coordinates; it must hold 16 floats in column-major order because transpose is false.
        GLES20.glUniformMatrix4fv(mTransformMatrixHandle, 1, false, transformMatrix, 0);
        // Four vertices as a triangle strip form two triangles, covering one quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLUtil.checkGlError(TAG,"glDrawArrays");

        // Attribute arrays and the texture binding are reset so later GL code on this context does
        // not inherit them.
        GLES20.glDisableVertexAttribArray(glAttribPosition);
        GLES20.glDisableVertexAttribArray(glAttribTextureCoordinate);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLUtil.checkGlError(TAG,"glAfterDraw");

    }
}
