package com.valdanor.pinduoduo.glide;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.valdanor.station.stub.StationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * The image load job: a picture on the station's server shown in an ImageView through GlideUtils,
 * as the screens load them.
 */
@RunWith(RobolectricTestRunner.class)
public class ImageLoadJobTest {

    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = StationServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void pictureFromTheServerIsShownInTheImageView() throws Exception {
        BufferedImage picture = new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(picture, "png", png);
        server.files().put("img/parcel.png", png.toByteArray());

        ImageView imageView = new ImageView(RuntimeEnvironment.getApplication());
        imageView.setLayoutParams(new ViewGroup.LayoutParams(80, 60));
        GlideUtils.with(RuntimeEnvironment.getApplication())
                .load(server.baseUrl() + "/cdn/img/parcel.png")
                .into(imageView);

        long deadline = System.currentTimeMillis() + 10000;
        while (imageView.getDrawable() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Drawable shown = imageView.getDrawable();
        assertNotNull(shown);
        assertTrue(server.requests().toString(), server.requests().toString().contains("/cdn/img/parcel.png"));
    }
}
