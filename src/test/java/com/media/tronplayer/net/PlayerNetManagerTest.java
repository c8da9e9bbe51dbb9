package com.media.tronplayer.net;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Video play's downgrade on a hijacked network: once the player reports a 302 on a video fetch,
 * video URLs are asked for over HTTPS, other URLs stay as they are.
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerNetManagerTest {

    @Test
    public void a302OnVideoTurnsVideoUrlsToHttps() {
        PlayerNetManager net = PlayerNetManager.getInstance();
        String video = "http://cdn.example.com/video/a.mp4";
        String image = "http://cdn.example.com/img/a.jpg";
        assertEquals(video, net.checkChangeProtocol(video));

        net.handleErrWithSpecCase(-91005, 302);

        assertEquals("https://cdn.example.com/video/a.mp4", net.checkChangeProtocol(video));
        assertEquals(image, net.checkChangeProtocol(image));
    }
}
