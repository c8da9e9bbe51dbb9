package com.media.tronplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Video play's prepare and its error path: a source the core cannot open (a missing file) fails the
 * prepare, the failure comes back through the player's native callback to the messenger on the
 * player's looper, and no prepare time is recorded for a prepare that never finished.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = TronPlayerCoreStandIn.class, instrumentedPackages = "com.media.tronplayer")
public class TronMediaPlayerPrepareTest {

    @Test
    public void aFailedPrepareReachesTheMessengerAndRecordsNoPrepareTime() {
        final List<Message> received = new ArrayList<>();
        TronMediaPlayer player = new TronMediaPlayer();
        player.setMessenger(new IMessenger() {
            @Override
            public boolean onNativeInvoke(int what, Bundle bundle) {
                return false;
            }

            @Override
            public void handleMessage(Message msg, String tag) {
                received.add(Message.obtain(msg));
            }
        });
        player.setDataSource("/sdcard/station/guide.mp4");

        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, received.size());
        assertEquals(TronMediaPlayer.MEDIA_ERROR, received.get(0).what);
        assertEquals(AVError.AVERROR_EXIT, received.get(0).arg1);
        assertNull(player.getTime(TronMediaPlayer.PREPARED_TIME_DURATION));
    }

    @Test
    public void theSizeTheCoreReportsIsTheVideoSize() throws Exception {
        TronMediaPlayer player = new TronMediaPlayer();
        // the core reports the video's size as it does once the stream is opened
        Method post = TronMediaPlayer.class.getDeclaredMethod("postEventFromNative",
                Object.class, int.class, int.class, int.class, Object.class);
        post.setAccessible(true);
        post.invoke(null, new WeakReference<>(player), TronMediaPlayer.MEDIA_SET_VIDEO_SIZE, 1280, 720, null);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1280, player.getVideoWidth());
        assertEquals(720, player.getVideoHeight());
    }
}
