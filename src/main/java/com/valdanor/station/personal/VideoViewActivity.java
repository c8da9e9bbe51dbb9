/*
 * Plays a video full screen from the video_url intent extra. handleIntent stores the URL, and
 * initViews relies on it having run first. When the URL is empty, initViews finishes the activity
 * at once. Otherwise it attaches a MediaController, focuses the VideoView and starts playback.
 * onCreate adds the full-screen window flag after the base onCreate, and the close image acts like
 * the back key.
 */
package com.valdanor.station.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.android.efix.EfixPatchProxy;
import com.valdanor.station.R;
import com.valdanor.station.base.activity.BaseStationActivity;

public class VideoViewActivity extends BaseStationActivity {
    private String videoUrl;
    private VideoView videoView;

    @Override
    public void initViews() {
        if (EfixPatchProxy.invoke1(this, 803).handled) {
            return;
        }
        // An empty or missing URL finishes the activity before any view is looked up.
        if (TextUtils.isEmpty(videoUrl)){
            finish();
            return;
        }
        findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        videoView = (VideoView) findViewById(R.id.videoview);
        videoView.setVideoPath(videoUrl);
        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);
        videoView.requestFocus();
        videoView.start();
    }

    @Override
    public void handleIntent(Intent intent) {
        if (EfixPatchProxy.invoke2(intent, this, 802).handled) {
            return;
        }
        super.handleIntent(intent);
        // A null intent leaves videoUrl null, so initViews will finish the activity.
        if (intent == null){
            return;
        }
        videoUrl = intent.getStringExtra("video_url");
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_video_view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (EfixPatchProxy.invoke2(savedInstanceState, this, 801).handled) {
            return;
        }
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // When there is no window, the full-screen flag is skipped.
        if (window != null) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
