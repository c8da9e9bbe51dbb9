/*
 * Contract for render state the views forward to: video size, fill mode, rotation, surface size,
 * first-frame notice, displayed listener, and sync or async snapshots. getVideoWidth,
 * getVideoHeight and getFillMode feed the texture view's snapshot sizing.
 */
package com.valdanor.pdd_av_fundation.pddplayer.render.view;

import android.graphics.Bitmap;
import android.view.View;

import com.valdanor.pdd_av_fundation.pddplayer.render.VideoSnapShotListener;

public interface RenderStateHandler {

    void cleanDisplay();

    void getSnapshotAsync(VideoSnapShotListener videoSnapShotListener, int type);

    int getFillMode();

    Bitmap getSnapshot() ;

    int getVideoHeight();

    int getVideoWidth();

    void onFirstFrameDecoded(View view, boolean reset);

    void onVideoSizeChanged(int w, int h);

    void setDisplayedListener(IVideoDisplayedListener displayedListener);

    void setFillMode(int fm);

    void setSurfaceSize(int w, int h);

    void setVideoRotation(int degree);
}
