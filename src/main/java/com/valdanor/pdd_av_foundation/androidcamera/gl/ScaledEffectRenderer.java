/*
 * Effect renderer that draws through a cropping ScaleAndCropUtil (crop on, mirror off) so the
 * input texture fills the output surface. The size, rotation and flip setters forward to the util
 * and cache its buffers. drawFrame and renderFrame pass those cached buffers to the inherited
 * renderTexture and render. All of these share the instance lock, so coordinates are never
 * regenerated in the middle of a draw. drawTexture instead renders buffers supplied by the caller
 * into a lazily created framebuffer bound to the given textures.
 */
package com.valdanor.pdd_av_foundation.androidcamera.gl;

import android.opengl.GLES20;

import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter.EffectRendererI;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.filter.PDDMCFaceMakeupRendererWithGlobalFilter;
import com.valdanor.pdd_av_foundation.pdd_media_core.PDDMCEffect.render.util.FrameBufferUtil;

import java.nio.FloatBuffer;

public class ScaledEffectRenderer extends PDDMCFaceMakeupRendererWithGlobalFilter implements EffectRendererI {
    private ScaleAndCropUtil coordUtil = new ScaleAndCropUtil(true, false);

    /**
     * Null until one of the setters runs; the util returns the same buffer objects every time, so
     * re-reading them only matters for that first call.
     */
    private FloatBuffer vertexBuffer; // vertex coord
    private FloatBuffer texCoordBuffer; // texture coord

    public synchronized void setImageSize(int imageWidth, int imageHeight) {
        coordUtil.setImageSize(imageWidth, imageHeight);
        vertexBuffer = coordUtil.getVertexBuffer();
        texCoordBuffer = coordUtil.getTexCoordBuffer();
    }

    public synchronized void setSurfaceSize(int surfaceWidth, int surfaceHeight) {
        coordUtil.setSurfaceSize(surfaceWidth, surfaceHeight);
        vertexBuffer = coordUtil.getVertexBuffer();
        texCoordBuffer = coordUtil.getTexCoordBuffer();
    }

    public synchronized void setDisplayRotation(int degree) {
        coordUtil.setDisplayRotation(degree);
        vertexBuffer = coordUtil.getVertexBuffer();
        texCoordBuffer = coordUtil.getTexCoordBuffer();
    }

    public synchronized void setFlipY(boolean flip) {
        coordUtil.setFlipY(flip);
        vertexBuffer = coordUtil.getVertexBuffer();
        texCoordBuffer = coordUtil.getTexCoordBuffer();
    }

    public synchronized int drawFrame(int tex) {
        return super.renderTexture(tex, vertexBuffer, texCoordBuffer);
    }

    @Override
    public void onDestroy() {
        // Deletes the framebuffer before super.onDestroy and nulls both fields, so a later
        // drawTexture would generate a new framebuffer.
        if (this.frameBuffers != null) {
            GLES20.glDeleteFramebuffers(this.frameBuffers.length, this.frameBuffers, 0);
            this.frameBuffers = null;
        }
        this.renderTextures = null;
        super.onDestroy();
    }


    @Override
    public synchronized void renderFrame(int tex) {
        super.render(tex, vertexBuffer, texCoordBuffer);
    }

    @Override
    public int drawTexture(int texture, int[] renderTextureMap, int outWidth, int outHeight, FloatBuffer vertexBuffer, FloatBuffer texBuffer) {
        // One framebuffer is generated on first use and reused by every later call.
        if(this.frameBuffers == null) {
            this.frameBuffers = new int[1];
            FrameBufferUtil.genFrameBuffers(this.frameBuffers);
        }
        FrameBufferUtil.bindFrameBuffer(this.frameBuffers, renderTextureMap, outWidth, outHeight);
        this.renderTextures = renderTextureMap;
        int uTex = renderTexture(texture, vertexBuffer, texBuffer);
        // Pushes the queued GL commands to the driver before the rendered result is returned.
        GLES20.glFlush();
        return uTex;
    }

    @Override
    public int getTextureId() {
        return renderTextures != null ? renderTextures[0] : -1;
    }
}
