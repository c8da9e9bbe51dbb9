/*
 * Converts a YUV video frame, held as a full-size Y plane followed by an interleaved VU plane at
 * half width and half height, into an RGBA texture by drawing it into an offscreen framebuffer,
 * and wraps that texture in a new VideoFrame. renderFrame is the entry point: it works out the
 * output size and rotation, rebuilds all GL objects through releaseGl and initGl when either
 * changes, uploads the planes, runs the conversion shader and copies the source frame's metadata
 * onto the result. All calls need a current GL context on the calling thread, because every step
 * uses GLES20.
 */
package com.valdanor.video_record_core.gl;

import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.texture.GlTextureHelper;
import com.valdanor.pdd_av_foundation.pdd_media_core.PddFrame.VideoFrame;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 将YUV帧绘制到RGBA纹理，并生成新的纹理帧
 */

public class FrameProcessor {
    //顶点着色器
    public  static String vertexShader =
            "attribute vec4 a_position;          \n"        // 输入顶点位置坐标
                    + "attribute vec2 a_texCoord;          \n"        // 输入纹理坐标
                    + "varying vec2 textureCoordinate;     \n"     // 传递给片元着色器的纹理坐标
                    + "void main()                         \n"     // program entry point
                    + "{                                   \n"
                    + "  textureCoordinate = a_texCoord;   \n"
                    + "  gl_Position = a_position;         \n"        // 输出顶点位置坐标
                    + "}";

    /**
     * Set only once a program was created and all buffers, the output texture and the framebuffer
     * exist; renderFrame draws and releaseGl frees only while it is true.
     */
    private boolean initialized;
    private int program;
    private FloatBuffer positionBuffer;
    /**
     * Despite the name, this buffer holds the horizontally flipped coordinates;
     * flippedTexCoordBuffer below holds them flipped on both axes.
     */
    private FloatBuffer texCoordBuffer;
    private FloatBuffer flippedTexCoordBuffer;
    private FloatBuffer colorMatrixBuffer;

    /**
     * Read on every rendered frame, so setCopyEnabled takes effect from the next renderFrame call.
     */
    private AtomicBoolean copyEnabled = new AtomicBoolean(true);

    private boolean mirrored;

    /**
     * Size and rotation of the last frame that was drawn; releaseGl sets them to 0, so the next
     * frame always rebuilds the GL objects.
     */
    private int lastWidth;
    private int lastHeight;
    private int lastRotation;

    private int positionLoc;
    private int texCoordLoc;
    private int colorMatrixLoc;
    private int yLoc;
    private int uvLoc;

    private final int coordCount = 8;
    /**
     * Two floats per vertex, so the count is half the array length; used as the glDrawArrays
     * vertex count.
     */
    private final int vertexCount = StringCallback.getVertexPositions().length/2;
    /**
     * -1 means no texture yet; each id returned by uploadBufferTexture is stored and passed back
     * in on the next upload.
     */
    private int yTexture = -1,uvTexture = -1;
    private int[] framebufferIds = new int[1];
    private int[] textureIds = new int[1];

    /**
     * Maps exactly 0.0 to 1.0 and every other value to 0.0, so it mirrors only coordinates that
     * are 0 or 1.
     */
    private float flagToFloat(float v) {
        return v == 0.0f ? 1.0f: 0.0f;
    }

    /**
     * Does nothing once initialized; if createProgram returns 0, nothing else is built and
     * initialized stays false.
     */
    private void initGl(int rotation,int w,int h,boolean flip){
        if(!initialized){
            String fragShader = "precision highp float;\n"
                    + "varying highp vec2 textureCoordinate;\n"
                    + "uniform mat3 colorConversion;\n"
                    + "uniform lowp sampler2D samplerY;\n"
                    + "uniform lowp sampler2D samplerUV;\n"
                    + "void main()\n"
                    + "{\n"
                    + "mediump vec3 yuv;\n"
                    + "lowp    vec3 rgb;\n"
                    + "yuv.x = (texture2D(samplerY, textureCoordinate).r);\n"
                    + "yuv.y = (texture2D(samplerUV, textureCoordinate).a - 0.5);\n"
                    + "yuv.z = (texture2D(samplerUV, textureCoordinate).r - 0.5);\n"
                    + "rgb = colorConversion * yuv;\n"
                    + "gl_FragColor = vec4(rgb, 1.0);\n"
                    + "}"; // 片元着色器，将YUV格式的原始帧转换为RGB格式

            program=
                    GlTextureHelper.createProgram(
                            vertexShader,
                            fragShader);

            if(program != 0){
                GLES20.glUseProgram(program);
                positionLoc = GLES20.glGetAttribLocation(program, "a_position");
                texCoordLoc = GLES20.glGetAttribLocation(program, "a_texCoord");
                colorMatrixLoc = GLES20.glGetUniformLocation(
                        program, "colorConversion");
                yLoc = GLES20.glGetUniformLocation(program, "samplerY");
                uvLoc = GLES20.glGetUniformLocation(program, "samplerUV");
                // Binds samplerY to texture unit 0 and samplerUV to unit 1, matching the
                // GL_TEXTURE0 and GL_TEXTURE1 units that renderFrame uploads into.
                GLES20.glUniform1i(yLoc, 0);
                GLES20.glUniform1i(uvLoc, 1);
                GLES20.glUseProgram(0);

                //纹理坐标：先水平翻转，再在此基础上垂直翻转
                float[] texCoords = StringCallback.getTexCoords(rotation);
                // Mirrors the x coordinate of each of the four vertices (even indexes) and keeps
                // y.
                float[] flippedTexCoords = new float[] {
                        flagToFloat(texCoords[0]), texCoords[1],
                        flagToFloat(texCoords[2]), texCoords[3],
                        flagToFloat(texCoords[4]), texCoords[5],
                        flagToFloat(texCoords[6]), texCoords[7] };
                // Starts from the x-mirrored set and mirrors each y (odd index) as well, giving a
                // flip on both axes.
                float[] verticalFlippedTexCoords = new float[] {
                        flippedTexCoords[0], flagToFloat(flippedTexCoords[1]),
                        flippedTexCoords[2], flagToFloat(flippedTexCoords[3]),
                        flippedTexCoords[4], flagToFloat(flippedTexCoords[5]),
                        flippedTexCoords[6], flagToFloat(flippedTexCoords[7]) };
                // Rotation 270 selects a different vertex layout from getPositionCoords; each
                // float takes 4 bytes, and native byte order is what GL expects in client-side
                // arrays.
                positionBuffer = ByteBuffer
                        .allocateDirect(StringCallback.getPositionCoords(rotation == 270).length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .put(StringCallback.getPositionCoords(rotation == 270));
                // put advances the position and GL reads from the current position, so it is reset
                // to 0 before drawing.
                positionBuffer.position(0);

                texCoordBuffer = ByteBuffer
                        .allocateDirect(StringCallback.getTexCoords(rotation).length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .put(flippedTexCoords);
                texCoordBuffer.position(0);

                flippedTexCoordBuffer = ByteBuffer
                        .allocateDirect(StringCallback.getTexCoords(rotation).length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .put(verticalFlippedTexCoords);
                flippedTexCoordBuffer.position(0);

                //store matrix
                colorMatrixBuffer = ByteBuffer
                        .allocateDirect(StringCallback.COLOR_MATRIX.length * 4)
                        .order(ByteOrder.nativeOrder())
                        .asFloatBuffer()
                        .put(StringCallback.COLOR_MATRIX);
                colorMatrixBuffer.position(0);

                // One framebuffer and one texture of the output size, which is already swapped for
                // 90 and 270 degree rotations, become the render target.
                GLES20.glGenFramebuffers(1, framebufferIds, 0);
                GLES20.glGenTextures(1, textureIds, 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
                // A null pixel buffer only reserves w*h RGBA storage; the draw fills it.
                GLES20.glTexImage2D(
                        GLES20.GL_TEXTURE_2D,
                        0,
                        GLES20.GL_RGBA,
                        w,
                        h,
                        0,
                        GLES20.GL_RGBA,
                        GLES20.GL_UNSIGNED_BYTE,
                        (Buffer) null); // Create empty storage
                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MAG_FILTER,
                        GLES20.GL_LINEAR); // Linear upscaling
                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_MIN_FILTER,
                        GLES20.GL_LINEAR); // Linear downscaling
                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_S,
                        GLES20.GL_CLAMP_TO_EDGE); // Clamp texture
                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D,
                        GLES20.GL_TEXTURE_WRAP_T,
                        GLES20.GL_CLAMP_TO_EDGE); // Clamp texture
                // Attaching the texture as colour attachment 0 sends the draw output into
                // textureIds[0]; both are unbound afterwards so other GL code keeps default
                // bindings.
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
                GLES20.glFramebufferTexture2D(
                        GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                        GLES20.GL_TEXTURE_2D, textureIds[0], 0);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
                GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

                initialized=true;
            }
        }
    }

    public void setMirrored(boolean mirrored){
        this.mirrored=mirrored;
    }

    public void setCopyEnabled(boolean enabled){
        this.copyEnabled.set(enabled);
    }

    /**
     * 将YUV帧绘制到内部纹理，尺寸或旋转变化时重建GL资源；未初始化成功时返回null
     */
    public VideoFrame renderFrame(VideoFrame yuvFrame, boolean flip) {

        int width = yuvFrame.getWidth();
        int height = yuvFrame.getHeight();
        // The value from getStride is used as the rotation in degrees.
        int rotation = yuvFrame.getStride();

        // For 90 or 270 the output is transposed: a 1280x720 frame with rotation 90 gives width
        // 720 and height 1280.
        if (yuvFrame.getStride() % 180 != 0) {
            width = yuvFrame.getHeight();
            height = yuvFrame.getWidth();
        }

        // Any change in size or rotation frees and recreates every GL object; while init keeps
        // failing, the last values stay unchanged, so it is retried on every frame.
        if (width != lastWidth || height != lastHeight || rotation != lastRotation) {
            releaseGl();
            initGl(rotation,width,height,flip);
        }

        // Without a built program the method returns null and draws nothing.
        if (initialized){

            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
            GLES20.glViewport(0, 0, width, height);
            GLES20.glUseProgram(program);

            // flip picks the coordinates mirrored on both axes; otherwise only the x-mirrored set
            // is used.
            FloatBuffer finalTexCoordBuffer = flip ? flippedTexCoordBuffer : texCoordBuffer;
            GLES20.glEnableVertexAttribArray(positionLoc);
            // A stride of 8 bytes is two 4-byte floats per vertex.
            GLES20.glVertexAttribPointer(
                    positionLoc, 2, GLES20.GL_FLOAT, false, 8, positionBuffer);
            GLES20.glEnableVertexAttribArray(texCoordLoc);
            GLES20.glVertexAttribPointer(
                    texCoordLoc, 2, GLES20.GL_FLOAT, false, 8, finalTexCoordBuffer);

            // Upload Y data.
            int ySize = width * height;
            int yPos = 0;
            // +------+
            // |
            // |  Y
            // |
            // +------+
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            // A positive texture id on the input means the Y plane is already on the GPU and is
            // bound as is; the UV plane is still read from the buffer.
            if (yuvFrame.getOutputTextureId() > 0) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,
                        yuvFrame.getOutputTextureId());
            } else {
                //重置当前Buffer的游标
                yuvFrame.getBuffer().rewind();
                yuvFrame.getBuffer().position(yPos);
                yuvFrame.getBuffer().limit(yPos+ySize);
                // The slice shares the frame's memory and covers only position..limit, here the
                // first width*height bytes.
                ByteBuffer yBuffer = yuvFrame.getBuffer().slice();
                yTexture=GlTextureHelper.uploadBufferTexture(yBuffer,yuvFrame.getWidth(), yuvFrame.getHeight(),yTexture, GLES20.GL_LUMINANCE);
            }

            // Upload UV data.
            // +--+
            // |VU|
            // +--+
            yuvFrame.getBuffer().position(yPos + ySize);
            // The VU plane follows Y and is half its size: for 1280x720, bytes 921600 to 1382400,
            // 460800 bytes in all.
            yuvFrame.getBuffer().limit(yPos + ySize + ySize/2);
            ByteBuffer uvBuffer = yuvFrame.getBuffer().slice();
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
            // LUMINANCE_ALPHA takes two bytes per texel at half width and height, so 640x360x2 =
            // 460800 bytes; the shader reads the first byte (r) as V and the second (alpha) as U.
            uvTexture=GlTextureHelper.uploadBufferTexture(uvBuffer,yuvFrame.getWidth()/2, yuvFrame.getHeight()/2, uvTexture,
                    GLES20.GL_LUMINANCE_ALPHA);

            //重置Buffer游标
            yuvFrame.getBuffer().rewind();

            // The sampler units and colour matrix are set again each frame, since the program was
            // unbound after initGl.
            GLES20.glUniform1i(yLoc, 0);
            GLES20.glUniform1i(uvLoc, 1);
            GLES20.glUniformMatrix3fv(
                    colorMatrixLoc, 1, false, colorMatrixBuffer);

            // Draws the quad as a triangle strip into the framebuffer-attached texture.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, vertexCount);
            // GL_TEXTURE1 is still the active unit, so this unbinds the UV texture only.
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
            GLES20.glDisableVertexAttribArray(positionLoc);
            GLES20.glDisableVertexAttribArray(texCoordLoc);
            GLES20.glUseProgram(0);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

            // Recorded only after a successful draw, so the next frame reuses the GL objects when
            // nothing changed.
            lastWidth = width;
            lastHeight = height;
            lastRotation = rotation;

            // The new frame points at textureIds[0], which is drawn over on the next call, and
            // copies the input's timestamp and metadata.
            VideoFrame frame = new VideoFrame(5,
                    textureIds[0],false,width,height,0,yuvFrame.getTimestampNanos(),null);
            frame.setHash(yuvFrame.getHash());
            frame.setDetectOutput(yuvFrame.getDetectOutput());
            frame.setTag(yuvFrame.getTag());
            frame.setMarks(yuvFrame.getMarks());
            frame.setRenderCount(yuvFrame.getRenderCount());
            frame.setBrightness(yuvFrame.getBrightness());

            // A mirrored frame gets the source frame only while copying is enabled and never the
            // face rects; an unmirrored frame gets the face rects.
            if (mirrored) {
                if(copyEnabled.get()){
                    frame.setSourceFrame(yuvFrame);
                }
            }else {
                frame.setFaceRects(yuvFrame.getFaceRects());
            }
            return frame;
        }
        return null;
    }

    /**
     * Safe to call twice: the second call finds initialized false and returns.
     */
    public void releaseGl(){
        if(initialized){
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteTextures(
                    2, new int[] {yTexture, uvTexture}, 0);
            GLES20.glDeleteTextures(textureIds.length,textureIds,0);
            GLES20.glDeleteFramebuffers(framebufferIds.length,framebufferIds,0);
            yTexture = -1;
            uvTexture = -1;
            // Zeroing these makes the next renderFrame see a change and call initGl again.
            lastWidth = 0;
            lastHeight = 0;
            lastRotation = 0;
            initialized = false;
        }
    }
}
