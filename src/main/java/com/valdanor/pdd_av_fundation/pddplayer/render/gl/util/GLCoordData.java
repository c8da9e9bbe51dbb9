/*
 * Builds the vertex and texture coordinates for drawing a video frame as a four-vertex quad, and
 * keeps them in four direct float buffers of eight floats each. The setters only record the source
 * size, target size, rotation index, clip type, zoom band and top offset. None of them rebuilds
 * anything, so genCoordBuffer must be called afterwards for the buffers to change. genCoordBuffer
 * scales the unit quad by the ratio of the two aspect ratios, can shift or squeeze it vertically,
 * and copies the texture coordinates for the current rotation. The buffers are refilled in place,
 * so references returned by the getters stay valid.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.util;

import android.opengl.Matrix;

import com.valdanor.pdd_av_fundation.pddplayer.util.PlayerLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 创建顶点以及纹理坐标数据。
 */
public class GLCoordData {
    private static final String TAG = "GLCoordData";
    public static final int DEFAULT_WIDTH = 1080;
    public static final int DEFAULT_HEIGHT = 1920;
    /**
     * Texture coordinates for vertices v1..v4 (bottom-left, bottom-right, top-left, top-right of
     * the quad), with one row per rotation index 0 to 3 as returned by transformRotation; each row
     * is 8 floats of s,t pairs.
     */
    public static float[][] textureDatas = new float[][]{
            //旋转 0度,
            {
                    0.0f, 0.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 1.0f
            },
            //旋转 90度
            {
                    1.0f, 0.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    0.0f, 1.0f
            },
            //旋转 180度
            {
                    1.0f, 1.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    0.0f, 0.0f
            },
            //旋转 270度
            {
                    0.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 1.0f,
                    1.0f, 0.0f
            }
    };

    /**
     * Same layout as textureDatas with t mirrored to 1 - t; rows 0 and 2 mirror the matching
     * textureDatas rows, row 1 mirrors textureDatas row 3, and row 3 mirrors row 1.
     */
    public static float[][] fboTextureDatas = new float[][]{
            //旋转 0度,
            {
                    0.0f, 1.0f,
                    1.0f, 1.0f,
                    0.0f, 0.0f,
                    1.0f, 0.0f,
            },
            //旋转 90度
            {
                    0.0f, 0.0f,
                    0.0f, 1.0f,
                    1.0f, 0.0f,
                    1.0f, 1.0f,

            },
            //旋转 180度
            {
                    1.0f, 0.0f,
                    0.0f, 0.0f,
                    1.0f, 1.0f,
                    0.0f, 1.0f,
            },
            //旋转 270度
            {
                    1.0f, 1.0f,
                    1.0f, 0.0f,
                    0.0f, 1.0f,
                    0.0f, 0.0f,
            }
    };

    /**
     * Distance in pixels from the top of the target at which moveHeight places the quad's top
     * edge; 0 turns the shift off.
     */
    private float heightFromTop = 0.0f;
    /**
     * Zoom band: pixel heights kept clear at the top and bottom of the target, applied only while
     * zoomEnabled is set and their sum lies strictly between 0 and dstHeight.
     */
    private boolean zoomEnabled = false;
    private int zoomTop = 0;
    private int zoomBottom = 0;
    /**
     * Full-viewport quad in normalized device coordinates, as x,y pairs in v1..v4 order;
     * genCoordBuffer scales from it and never writes to it.
     */
    private final float[] DEFAULT_CUBE = new float[]{
            -1.0f, -1.0f,
            1.0f, -1.0f,
            -1.0f, 1.0f,
            1.0f, 1.0f
    };

    private int srcWidth = DEFAULT_WIDTH;
    private int srcHeight = DEFAULT_HEIGHT;
    private int dstWidth = DEFAULT_WIDTH;
    private int dstHeight = DEFAULT_HEIGHT;
    /**
     * Rotation as an index 0 to 3, never degrees, because it indexes textureDatas and
     * fboTextureDatas directly.
     */
    private int displayRotation = 0;
    /**
     * 1 selects the mode in which the quad overflows the viewport so that it covers it; any other
     * value fits the quad inside the viewport.
     */
    private int clipType = 0;


    /**
     * Direct native-order buffers, as GL vertex attribute arrays need; each one holds exactly 8
     * floats (32 bytes).
     */
    private FloatBuffer defaultCubeBuffer;
    private FloatBuffer cubeBuffer;
    private FloatBuffer textureBuffer;
    private FloatBuffer fboTextureBuffer;

    public GLCoordData() {
        // Filled once here and never rewritten; the position is reset to 0 after the put so that
        // reads start at the first vertex.
        defaultCubeBuffer = ByteBuffer.allocateDirect(DEFAULT_CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        defaultCubeBuffer.put(DEFAULT_CUBE).position(0);

        cubeBuffer = ByteBuffer.allocateDirect(DEFAULT_CUBE.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        cubeBuffer.rewind();

        textureBuffer = ByteBuffer.allocateDirect(textureDatas[0].length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        textureBuffer.rewind();

        fboTextureBuffer = ByteBuffer.allocateDirect(fboTextureDatas[0].length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        fboTextureBuffer.rewind();

        // Fills the other three buffers from the 1080x1920 defaults, so they hold usable data
        // before any setter runs.
        genCoordBuffer();
    }

    public FloatBuffer cubeBuffer() {
        return cubeBuffer;
    }

    public FloatBuffer defaultCubeBuffer() {
        return defaultCubeBuffer;
    }

    public FloatBuffer textureBuffer() {
        return textureBuffer;
    }

    public FloatBuffer fboTextureBuffer() {
        return fboTextureBuffer;
    }

    /**
     * 发生变化时更新内部数据。
     */
    public void setSrcSize(int width, int height) {
        // Only stores the size; the buffers change at the next genCoordBuffer call.
        if (this.srcWidth != width || this.srcHeight != height) {
            this.srcWidth = width;
            this.srcHeight = height;
        }
    }

    /**
     * 发生变化时更新内部数据。
     */
    public void setDstSize(int width, int height) {
        if (this.dstWidth != width || this.dstHeight != height) {
            this.dstWidth = width;
            this.dstHeight = height;
        }
    }

    /**
     * 设置需要旋转的角度
     */
    public void setDisplayRotation(int rotation) {
        // Accepts degrees (90, 180, 270) or an index 0 to 3; any other value becomes 0, which
        // keeps displayRotation a valid array index.
        rotation = transformRotation(rotation);
        if (displayRotation != rotation) {
            PlayerLogger.i(TAG, "", "setRotation:" + rotation);
            this.displayRotation = rotation;
        }
    }

    /**
     * 设置clipType：适配模式
     */
    public void setClipType(int clipType) {
        if (this.clipType != clipType) {
            PlayerLogger.i(TAG, "", "setClipType:" + clipType);
            this.clipType = clipType;
        }
    }

    /**
     * 生成纹理坐标数据，根据外部更新数据生成动态数据。
     * 如果想更新显示效果可以直接调用该接口。
     */
    public void genCoordBuffer() {
        // A zero or negative size would divide by zero or flip the quad, so the buffers keep their
        // previous contents.
        if (srcWidth <= 0 || srcHeight <= 0 || dstWidth <= 0 || dstHeight <= 0) {
            PlayerLogger.w(TAG, "", "invalid params:imageW=" + srcWidth + ",imageH=" + srcHeight
                    + ",surfaceW=" + dstWidth + ",surfaceH=" + dstHeight);
            return;
        }

        PlayerLogger.d(TAG, "", "clipType: " + clipType + "rotation: " + displayRotation + "imageW=" + srcWidth
                + ",imageH=" + srcHeight + ", surface=" + dstWidth + ",surfaceH=" + dstHeight);

        int videoWidth = srcWidth;
        int videoHeight = srcHeight;
        // For indices 0 and 2 the source width and height are swapped before the aspect
        // comparison; for 1 and 3 they are used as given.
        if (displayRotation % 2 == 0) {
            videoWidth = srcHeight;
            videoHeight = srcWidth;
        }

        // Compares the target's height/width with the video's width/height. Example: target
        // 1080x1920, source 1080x1920 and index 0 give videoWidth 1920, videoHeight 1080 and ratio
        // (1920/1080)/(1920/1080) = 1.0, so the quad stays the full viewport.
        float ratio = ((float) dstHeight / (float) dstWidth) / ((float) videoWidth / (float) videoHeight);

        PlayerLogger.d(TAG, "", "ratio: " + ratio);

        //4个顶点坐标，每个坐标需要用x、y两个float表示，所以需要8个float数据
        //第一步：构建顶点坐标
        //CUBE表示v1、v2、v3和v4的坐标：
        //    （-1,1）    （1,1）
        //        v3----v4
        //        |     |
        //        v1----v2
        //    （-1,-1）    （1,-1）
        //坐标系如图：
        //  1  ^y
        //     |
        //-1 --+--->x 1
        //     |
        //    -1
        cubeBuffer.position(0);
        // Positions are reset before writing because a reader may have moved them; each put below
        // writes all 8 floats, filling the buffer to capacity.
        textureBuffer.position(0);
        fboTextureBuffer.position(0);

        float[] coordData = new float[8];
        // Clip type 1 makes the quad grow past the viewport on one axis. Example: ratio 3.16
        // spreads x to about -3.16..3.16 while y stays -1..1, and ratio 0.5 spreads y to -2..2.
        if (clipType == 1) {
            if (ratio > 1.0f) {
                coordData[0] = DEFAULT_CUBE[0] * ratio;
                coordData[2] = DEFAULT_CUBE[2] * ratio;
                coordData[4] = DEFAULT_CUBE[4] * ratio;
                coordData[6] = DEFAULT_CUBE[6] * ratio;
                coordData[1] = DEFAULT_CUBE[1];
                coordData[3] = DEFAULT_CUBE[3];
                coordData[5] = DEFAULT_CUBE[5];
                coordData[7] = DEFAULT_CUBE[7];
            } else {
                coordData[1] = DEFAULT_CUBE[1] / ratio;
                coordData[3] = DEFAULT_CUBE[3] / ratio;
                coordData[5] = DEFAULT_CUBE[5] / ratio;
                coordData[7] = DEFAULT_CUBE[7] / ratio;
                coordData[0] = DEFAULT_CUBE[0];
                coordData[2] = DEFAULT_CUBE[2];
                coordData[4] = DEFAULT_CUBE[4];
                coordData[6] = DEFAULT_CUBE[6];
            }

        } else {
            // Other clip types shrink the quad on one axis so it fits inside: for ratio > 1, y
            // becomes ±1/ratio plus the moveHeight shift; otherwise x becomes ±ratio. A ratio of
            // exactly 1 takes the else branch and leaves the default quad.
            if (ratio > 1) {
                coordData[1] = DEFAULT_CUBE[1] / ratio + moveHeight(ratio);
                coordData[3] = DEFAULT_CUBE[3] / ratio + moveHeight(ratio);
                coordData[5] = DEFAULT_CUBE[5] / ratio + moveHeight(ratio);
                coordData[7] = DEFAULT_CUBE[7] / ratio + moveHeight(ratio);
                coordData[0] = DEFAULT_CUBE[0];
                coordData[2] = DEFAULT_CUBE[2];
                coordData[4] = DEFAULT_CUBE[4];
                coordData[6] = DEFAULT_CUBE[6];
            } else {
                coordData[0] = DEFAULT_CUBE[0] * ratio;
                coordData[2] = DEFAULT_CUBE[2] * ratio;
                coordData[4] = DEFAULT_CUBE[4] * ratio;
                coordData[6] = DEFAULT_CUBE[6] * ratio;

                coordData[1] = DEFAULT_CUBE[1];
                coordData[3] = DEFAULT_CUBE[3];
                coordData[5] = DEFAULT_CUBE[5];
                coordData[7] = DEFAULT_CUBE[7];
            }
        }
        // With zoom on, the quad is fitted into the band left between the top and bottom heights.
        if (zoomEnabled && zoomTop + zoomBottom > 0 && zoomTop + zoomBottom < dstHeight) {
            // Example: dstHeight 1920, zoomTop 192 and zoomBottom 0 give scale 0.9 and center
            // -0.1, so y 1 maps to 0.8 (192 px below the top) and y -1 stays at -1.
            float scale = (dstHeight - zoomTop - zoomBottom) / (float) dstHeight;
            float center = (zoomBottom - zoomTop) / (float) dstHeight;
            // Only the odd indices, which hold y, are changed; x is left as computed above.
            for (int i = 1; i < coordData.length; i += 2) {
                coordData[i] = coordData[i] * scale + center;
            }
        }
        cubeBuffer.put(coordData).position(0);

        //第二步：构建纹理坐标
        //ST 数组表示v1、v2、v3和v4的纹理坐标：
        //
        //坐标系如图：
        //    t ^
        //      |
        //      + - - s
        //
        //    （0,1）    （1,1）
        //        v3----v4
        //        |     |
        //        v1----v2
        //    （0,0）    （1,0）
        textureBuffer.put(textureDatas[displayRotation]).position(0);
        fboTextureBuffer.put(fboTextureDatas[displayRotation]).position(0);
    }

    /**
     * Post-multiplies matrix in place by a 180° turn about z and then one about y; up to float
     * rounding, the combined effect is a 180° turn about x, which mirrors y and z.
     */
    public static void transformImageMatrix(float[] matrix) {
        Matrix.rotateM(matrix, 0, 180.0f, 0.0f, 0.0f, 1.0f);
        Matrix.rotateM(matrix, 0, 180.0f, 0.0f, 1.0f, 0.0f);
    }


    public void setZoomEnabled(boolean enabled) {
        this.zoomEnabled = enabled;
    }

    /**
     * Heights in pixels of the view kept clear above and below the video while zoom is on.
     */
    public void setZoom(int top, int bottom) {
        // Stored without checks; genCoordBuffer ignores them unless their sum is above 0 and below
        // dstHeight.
        this.zoomTop = top;
        this.zoomBottom = bottom;
    }

    /**
     * Stored as a float; moveHeight uses it only in the fit mode when ratio > 1.
     */
    public void setHeightFromTop(int height) {
        this.heightFromTop = height;
    }

    /**
     * 为了画面往上移动一个距离
     * 返回的是顶点坐标的移动的距离
     */
    private float moveHeight(float ratio) {
        // A zero heightFromTop means no shift, and the dstHeight check keeps the division below
        // from dividing by zero.
        if (heightFromTop == 0 || dstHeight == 0) {
            return 0.0f;
        }
        // Moves the quad's top edge from 1/ratio to 1 - 2*heightFromTop/dstHeight. Example: ratio
        // 2, dstHeight 1920 and heightFromTop 192 give 1 - 0.5 - 0.2 = 0.3, so y runs from -0.2 to
        // 0.8, which is 192 px below the top.
        return 1.0f - (1.0f / ratio) - (heightFromTop * 2.0f / ((float) dstHeight));
    }

    /**
     * 转换90 180 270 为 1 2 3
     */
    public static int transformRotation(int rotation) {
        switch (rotation) {
            case 90:
                return 1;
            case 180:
                return 2;
            case 270:
                return 3;
            case 0:
            case 1:
            case 2:
            case 3:
                return rotation;
            // Any other value, including 360 or negative degrees, falls back to index 0.
            default:
                return 0;
        }
    }
}
