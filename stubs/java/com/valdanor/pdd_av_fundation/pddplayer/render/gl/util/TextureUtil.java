// Stand-in for the player's GL texture helper (part of the GL render pipeline, a renderer that is not rebuilt):
// no GL work is done; textures are never created (id 0, invalid) and snapshots give no bitmap.
package com.valdanor.pdd_av_fundation.pddplayer.render.gl.util;

import android.graphics.Bitmap;

import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.IGLErrorListener;
import com.valdanor.pdd_av_fundation.pddplayer.render.gl.program.VideoProgram;

import java.nio.FloatBuffer;

public class TextureUtil {

    public static int createTexture(IGLErrorListener listener) {
        return 0;
    }

    public static int createTextureFromBitmap(Bitmap bitmap) {
        return 0;
    }

    public static void deleteTexture(int textureId) {
    }

    public static boolean isValidTexture(int textureId) {
        return textureId > 0;
    }

    public static boolean isTextureValid(int textureId) {
        return textureId > 0;
    }

    public static void createSnapshot(FloatBuffer vertexBuffer, FloatBuffer textureBuffer, RenderSizeParam sizeParam,
                                      VideoProgram program, int textureId, float[] matrix, boolean highShot,
                                      VideoSnapShotListener listener) {
        if (listener != null) {
            listener.getBitmap(null);
        }
    }
}
