/*
 * Callback that receives a snapshot Bitmap, plus integer constants for snapshot pixel levels.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render;

import android.graphics.Bitmap;

public interface VideoSnapShotListener {

    interface PixelLevel {
        int DEFAULT = 0;
        int HIGH = 1;
    }

    void getBitmap(Bitmap bitmap);
}
