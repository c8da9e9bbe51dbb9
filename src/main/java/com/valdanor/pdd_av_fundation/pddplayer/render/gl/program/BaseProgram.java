/*
 * Base for GLES 2.0 shader programs. Subclasses set vertexShader and fragmentShader, then in
 * init() call loadProgram. It compiles each shader through loadShader, links them and deletes the
 * shader objects, returning 0 on any failure. Subclasses keep their attribute and uniform handles
 * in the protected fields and draw in onDraw. recordGlError stores the first GL error seen while
 * PlayerConfig.enableGlErrorRecord is on, and getGlError reports it.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.program;

import android.opengl.GLES20;

import com.media.tronplayer.config.PlayerConfig;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.util.GLUtil;
import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;
import com.valdanor.pinduoduo.aop_defensor.SafeCalls;

import java.nio.FloatBuffer;

public abstract class BaseProgram {
    private static final String TAG = "BaseProgram";

    protected boolean isInitialized;
    protected int glProgId;

    protected String vertexShader;
    protected String fragmentShader;

    protected int glAttribPosition;
    protected int glAttribTextureCoordinate;
    protected int glUniformTexture;
    protected int mTransformMatrixHandle;

    /**
     * First GL error code recorded, 0 meaning none; once non-zero it stays, because recordGlError
     * only writes while it is 0.
     */
    protected int glError;

    /**
     * Per-instance hash put in front of log lines so that messages from different program objects
     * can be told apart.
     */
    private String LOG_PREFIX = "" + SafeCalls.objectHash(this);

    public abstract void init();

    public abstract void onDraw(int textureId, FloatBuffer vertexCoord, FloatBuffer textureCoord, float[] transforms);

    /**
     * Clears the currently bound framebuffer to fully transparent black (all four channels 0).
     */
    public void clearColor() {
        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * @return 0 if it fails, the program handle if it succeeds.
     */
    protected int loadProgram(String vertexShader, String fragmentShader) {

        int[] link = new int[1];

        // Load the vertex program
        int vertexShaderId = loadShader(vertexShader, GLES20.GL_VERTEX_SHADER);
        if (vertexShaderId == 0) {
            PlayerLogger.d(TAG, LOG_PREFIX, "Vertex Shader Failed");
            return 0;
        }

        // Load the fragment program
        int fragmentShaderId = loadShader(fragmentShader, GLES20.GL_FRAGMENT_SHADER);
        if (fragmentShaderId == 0) {
            PlayerLogger.d(TAG, LOG_PREFIX, "Fragment Shader Failed");
            // The vertex shader already compiled, so it is deleted here; otherwise it would leak
            // when the fragment shader fails.
            GLES20.glDeleteShader(vertexShaderId);
            return 0;
        }

        // Create the program object
        int programId = GLES20.glCreateProgram();

        GLES20.glAttachShader(programId, vertexShaderId);
        GLES20.glAttachShader(programId, fragmentShaderId);

        recordGlError(TAG, "glAttachShader");

        // Link the program
        GLES20.glLinkProgram(programId);
        recordGlError(TAG, "glLinkProgram");

        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, link, 0);
        recordGlError(TAG, "glGetProgramiv");
        // Any link status of 0 or below counts as failure; the program and both shaders are then
        // deleted so nothing is left behind.
        if (SafeCalls.get(link, 0) <= 0) {
            PlayerLogger.d(TAG, LOG_PREFIX, "Linking Failed");
            GLES20.glDeleteProgram(programId);
            GLES20.glDeleteShader(vertexShaderId);
            GLES20.glDeleteShader(fragmentShaderId);
            return 0;
        }
        // Free up no longer needed shader resources
        GLES20.glDeleteShader(vertexShaderId);
        GLES20.glDeleteShader(fragmentShaderId);

        return programId;
    }

    protected int loadShader(String shaderCode, int type) {
        int[] compiled = new int[1];
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, shaderCode);
        recordGlError(TAG, "glShaderSource");

        GLES20.glCompileShader(shader);
        recordGlError(TAG, "glCompileShader");

        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        recordGlError(TAG, "glGetShaderiv");
        // A status of 0 means compilation failed; the info log is read before the shader is
        // deleted, since it cannot be read afterwards.
        if (SafeCalls.get(compiled, 0) == 0) {
            // compileFailure
            PlayerLogger.d(TAG, LOG_PREFIX, "failed Compilation\n" + GLES20.glGetShaderInfoLog(shader));
            GLES20.glDeleteShader(shader);
            return 0;
        }
        return shader;
    }

    public void recordGlError(String tag, String method) {
        if (PlayerConfig.enableGlErrorRecord && glError == 0) {
            glError = GLUtil.checkGlErrorNew(tag, method);
        }
    }

    public int getGlError() {
        return glError;
    }
}
