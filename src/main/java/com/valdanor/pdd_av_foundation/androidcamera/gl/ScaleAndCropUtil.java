/*
 * Computes the vertex and texture-coordinate buffers that place an image on a drawing surface, for
 * one of four rotation indexes and an optional vertical flip. In crop mode it narrows the texture
 * coordinates so the image fills the surface; in fit mode it shrinks the quad so the image fits.
 * Each setter stores its value and, only when the value changed, calls genCoordBuffer, which
 * rewrites both buffers in place. The getters return the same two buffer objects every time, so
 * callers must keep reads and setter calls from overlapping. Crop and mirror are fixed by the
 * constructor.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gl;

import com.valdanor.core.log.Logger;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util.TexCoords;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ScaleAndCropUtil {
    
    private final float[] vertexCoords = new float[]{
            -1.0f, -1.0f, // left bottom
            1.0f, -1.0f, // right bottom
            -1.0f, 1.0f, // left top
            1.0f, 1.0f, // right top
    };

    /**
     * Full-range texture coordinates for rotation indexes 0 to 3, listed for the vertices
     * left-bottom, right-bottom, left-top, right-top; fit mode uses them when mirror differs from
     * flipY.
     */
    static float[][] texCoordsNormal = new float[][]{{
            0.0f, 0.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
    }, {
            1.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            0.0f, 1.0f,
    }, {
            1.0f, 1.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 0.0f
    }, {
            0.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            1.0f, 0.0f
    }};

    /**
     * Each entry is its texCoordsNormal counterpart with the axis that runs bottom-to-top on
     * screen reversed: t for indexes 0 and 2, s for indexes 1 and 3.
     */
    static float[][] texCoordsFlipped = new float[][]{{
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    }, {
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 0.0f,
            1.0f, 1.0f,
    }, {
            1.0f, 0.0f,
            0.0f, 0.0f,
            1.0f, 1.0f,
            0.0f, 1.0f
    }, {
            1.0f, 1.0f,
            1.0f, 0.0f,
            0.0f, 1.0f,
            0.0f, 0.0f
    }};

 /**
  * Combined with mirror by inequality into shouldFlip, so setting both cancels out.
  */
 private boolean flipY;

    /**
     * True fills the surface by trimming texture coordinates; false fits the image by shrinking
     * the quad.
     */
    private boolean crop;
    private boolean mirror;

    /**
     * Starts as the full-screen quad and only fit mode rewrites it, so in crop mode it stays
     * full-screen.
     */
    private FloatBuffer vertexBuffer = ByteBuffer.allocateDirect(vertexCoords.length * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(vertexCoords);

    /**
     * Stays zero-filled until the first genCoordBuffer call that passes its size check.
     */
    private FloatBuffer texCoordBuffer;

    /**
     * Because the setters react only to changes, a first setImageSize(1080, 1920) does not
     * recompute.
     */
    private int imageWidth = 1080, imageHeight = 1920;
    private int surfaceWidth, surfaceHeight;
    /**
     * A rotation index rather than degrees: fit mode indexes the four-entry tables with it, so it
     * must be 0 to 3, and odd values exchange the crop axes.
     */
    private int displayRotation = 0;

    public ScaleAndCropUtil(boolean crop,
                            boolean mirror) {

        this.vertexBuffer.position(0);
        this.texCoordBuffer = ByteBuffer.allocateDirect(TexCoords.TEXTURE_COORDS.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        this.crop = crop;
        this.mirror = mirror;
    }

    private void genCoordBuffer() {
        // Any non-positive size, such as the zero surface before setSurfaceSize runs, leaves both
        // buffers untouched.
        if (imageWidth <= 0 || imageHeight <= 0 || surfaceWidth <= 0 || surfaceHeight <= 0) {
            Logger.w("ScaleAndCropUtil", "genCoordBuffer: invalid params: imageWidth=" + imageWidth
                                         + ", imageHeight=" + imageHeight
                                         + ", surfaceWidth=" + surfaceWidth
                                         + ", surfaceHeight=" + surfaceHeight);
            return;
        }
        Logger.d("ScaleAndCropUtil", "genCoordBuffer displayRotation: " + displayRotation + " crop " + crop);
        Logger.d("ScaleAndCropUtil", "genCoordBuffer: imageWidth=" + imageWidth
                                     + ", imageHeight=" + imageHeight
                                     + ", surfaceWidth=" + surfaceWidth
                                     + ", surfaceHeight=" + surfaceHeight
        );
        int stdWidth = imageWidth;
        int stdHeight = imageHeight;
        // Width and height are exchanged for even rotations only, so a 1080x1920 image at rotation
        // 0 gives imageRatio 1920 / 1080 = 1.778.
        boolean isSwappedDimensions = displayRotation % 2 != 0;
        if (!isSwappedDimensions) {
            int t = stdWidth;
            stdWidth = stdHeight;
            stdHeight = t;
        }
        float imageRatio = (float) stdWidth / stdHeight;
        // Height over width for the surface against width over height for the image, so their
        // quotient is 1 when the shapes match. For example, that image on a 1080x1440 surface
        // gives 1.333 / 1.778 = 0.75.
        float surfaceRatio = (float) surfaceHeight / surfaceWidth;
        vertexBuffer.position(0);
        texCoordBuffer.position(0);
        // 假设 texcoord 都放在图片，再计算 texcoord 需要裁剪的比例
        float ratio = surfaceRatio / imageRatio;
        Logger.d("ScaleAndCropUtil", "ratio: " + ratio);

        // 保证需要裁剪保证两边裁剪，不需要裁剪保证上下都是 0-1
        boolean shouldFlip = mirror != flipY;
        if (crop) {
            float leftCrop, topCrop;
            // Trimming is split equally between opposite edges, and rotation parity picks the
            // texture axis. For example, rotation 0 with ratio 0.75 gives topCrop = (1 - 0.75) / 2
            // = 0.125, keeping t from 0.125 to 0.875.
            if (ratio > 1) {
                if (isSwappedDimensions) {
                    // Above 1 the ratio is inverted so it is again the kept fraction. For example,
                    // a 1280x720 image at rotation 1 on a 1080x2340 surface gives 2.167 / 1.778 =
                    // 1.219, which inverts to 0.820, so topCrop is 0.090.
                    ratio = 1 / ratio;
                    leftCrop = 0;
                    topCrop = (1 - ratio) / 2;
                } else {
                    ratio = 1 / ratio;
                    leftCrop = (1 - ratio) / 2;
                    topCrop = 0;
                }
            } else {
                if (isSwappedDimensions) { // 90 270， 左右裁
                    leftCrop = (1 - ratio) / 2;
                    topCrop = 0;
                } else {
                    leftCrop = 0;
                    topCrop = (1 - ratio) / 2;
                }
            }
            float reverseLeftCrop = 1 - leftCrop;
            float reverseTopCrop = shouldFlip ? topCrop : (1 - topCrop);
            // Each layout lists (s, t) per vertex in quad order, rotated one step per index; the
            // default branch covers index 3 and any other value.
            switch (displayRotation) {
                case 0:
                    float[] tempForScale360 = new float[]{
                            leftCrop,
                            reverseTopCrop,
                            reverseLeftCrop,
                            reverseTopCrop,
                            leftCrop,
                            1 - reverseTopCrop,
                            reverseLeftCrop,
                            1 - reverseTopCrop
                    };
                    texCoordBuffer.put(tempForScale360);
                    texCoordBuffer.position(0);
                    break;
                case 1:
                    float[] tempForScale90 = new float[]{
                            leftCrop,
                            1 - reverseTopCrop,
                            leftCrop,
                            reverseTopCrop,
                            reverseLeftCrop,
                            1 - reverseTopCrop,
                            reverseLeftCrop,
                            reverseTopCrop};
                    texCoordBuffer.put(tempForScale90);
                    texCoordBuffer.position(0);
                    break;
                case 2:
                    float[] tempForScale180 = new float[]{
                            reverseLeftCrop,
                            1 - reverseTopCrop,
                            leftCrop,
                            1 - reverseTopCrop,
                            reverseLeftCrop,
                            reverseTopCrop,
                            leftCrop,
                            reverseTopCrop
                    };
                    texCoordBuffer.put(tempForScale180);
                    texCoordBuffer.position(0);
                    break;
                default:
                    float[] tempForScale270 = new float[]{
                            reverseLeftCrop,
                            reverseTopCrop,
                            reverseLeftCrop,
                            1 - reverseTopCrop,
                            leftCrop,
                            reverseTopCrop,
                            leftCrop,
                            1 - reverseTopCrop
                    };
                    texCoordBuffer.put(tempForScale270);
                    texCoordBuffer.position(0);
                    break;
            }
        } else {
            // Fit mode shrinks one axis of the quad, leaving bars: ratio 1.219 scales y to ±0.820,
            // and ratio 0.75 scales x to ±0.75.
            float[] temp = new float[vertexCoords.length];
            if (ratio > 1) {
                temp[1] = vertexCoords[1] / ratio;
                temp[3] = vertexCoords[3] / ratio;
                temp[5] = vertexCoords[5] / ratio;
                temp[7] = vertexCoords[7] / ratio;
                temp[0] = vertexCoords[0];
                temp[2] = vertexCoords[2];
                temp[4] = vertexCoords[4];
                temp[6] = vertexCoords[6];
            } else {
                temp[0] = vertexCoords[0] * ratio;
                temp[2] = vertexCoords[2] * ratio;
                temp[4] = vertexCoords[4] * ratio;
                temp[6] = vertexCoords[6] * ratio;
                temp[1] = vertexCoords[1];
                temp[3] = vertexCoords[3];
                temp[5] = vertexCoords[5];
                temp[7] = vertexCoords[7];
            }
            vertexBuffer.put(temp).position(0);
            // Texture coordinates here span the full 0 to 1 range; only their orientation varies.
            texCoordBuffer.put(shouldFlip ? texCoordsNormal[displayRotation] : texCoordsFlipped[displayRotation]);
            texCoordBuffer.position(0);
        }
    }

    public FloatBuffer getVertexBuffer() {
        return vertexBuffer;
    }

    public FloatBuffer getTexCoordBuffer() {
        return texCoordBuffer;
    }

    public void setImageSize(int imageWidth, int imageHeight) {
        if (this.imageWidth != imageWidth || this.imageHeight != imageHeight) {
            this.imageWidth = imageWidth;
            this.imageHeight = imageHeight;
            genCoordBuffer();
        }
    }

    public void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        if (this.surfaceWidth != surfaceWidth || this.surfaceHeight != surfaceHeight) {
            this.surfaceWidth = surfaceWidth;
            this.surfaceHeight = surfaceHeight;
            genCoordBuffer();
        }
    }

   public void setDisplayRotation(int degree) {
        if (this.displayRotation != degree) {
            Logger.i("ScaleAndCropUtil", "setDisplayRotation:" + degree);
            this.displayRotation = degree;
            genCoordBuffer();
        }
    }

    public void setFlipY(boolean flip) {
        if(this.flipY != flip) {
            Logger.i("ScaleAndCropUtil", "flipY:" + flip);
            this.flipY = flip;
            genCoordBuffer();
        }
    }

}
