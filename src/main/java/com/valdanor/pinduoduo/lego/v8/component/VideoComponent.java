package com.valdanor.pinduoduo.lego.v8.component;

import android.media.MediaPlayer;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.VideoView;

import com.valdanor.pinduoduo.lego.v8.context.LegoContext;
import com.valdanor.pinduoduo.lego.v8.node.Node;
import com.valdanor.pinduoduo.lego.v8.style.IntSet;
import com.valdanor.pinduoduo.lego.v8.style.StyleState;

/**
 * A video node on a VideoView: the source is style id 42 (src), it starts by itself when 156
 * (autoPlay) is set and loops with 91 (loop). The script drives it through VideoHandler (play,
 * pause, seek, stop, release, muted, current time); LegoManagerImpl releases the videos a diff
 * removes (Releasable).
 */
public class VideoComponent extends BaseComponent<VideoView> implements Releasable {
    static NodeDescription DESCRIPTION = new NodeDescription("video", 0);

    private MediaPlayer mediaPlayer;
    private boolean autoPlay;
    private boolean loop;
    private boolean muted;
    private boolean paused = true;

    public VideoComponent(LegoContext legoContext, Node node) {
        super(legoContext, node);
    }

    @Override
    protected VideoView createView(LegoContext context, Node node) {
        VideoView videoView = new VideoView(context.getContext());
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaPlayer = mp;
                mp.setLooping(loop);
                applyVolume();
                if (autoPlay) {
                    play();
                }
            }
        });
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (!loop) {
                    paused = true;
                }
            }
        });
        return videoView;
    }

    @Override
    public void applyAttribute(StyleState styleState, IntSet changeIntSet) {
        super.applyAttribute(styleState, changeIntSet);
        if (styleState == null) {
            return;
        }
        muted = styleState.muted;
        for (int t : changeIntSet.toArray()) {
            switch (t) {
                case 42:
                    if (!TextUtils.isEmpty(styleState.src)) {
                        mediaPlayer = null;
                        paused = true;
                        mView.setVideoURI(Uri.parse(styleState.src));
                    }
                    break;
                case 156:
                    autoPlay = styleState.autoPlay;
                    break;
                case 91:
                    loop = styleState.loop;
                    if (mediaPlayer != null) {
                        mediaPlayer.setLooping(loop);
                    }
                    break;
                default:
                    break;
            }
        }
        applyVolume();
    }

    private void applyVolume() {
        if (mediaPlayer != null) {
            float volume = muted ? 0f : 1f;
            mediaPlayer.setVolume(volume, volume);
        }
    }

    public void play() {
        mView.start();
        paused = false;
    }

    @Override
    public void pause() {
        mView.pause();
        paused = true;
    }

    @Override
    public boolean isPaused() {
        return paused;
    }

    public boolean isMuted() {
        return muted;
    }

    /**
     * Position in milliseconds.
     */
    public void seekTo(int position) {
        mView.seekTo(position);
    }

    public int getCurrentTime() {
        return mView.getCurrentPosition();
    }

    public void stop() {
        mView.stopPlayback();
        mediaPlayer = null;
        paused = true;
    }

    @Override
    public void release() {
        stop();
    }

    @Override
    protected NodeDescription getNodeDescription() {
        return DESCRIPTION;
    }
}
