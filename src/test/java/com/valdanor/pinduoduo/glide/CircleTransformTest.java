package com.valdanor.pinduoduo.glide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

/** A local picture loaded into an ImageView through Glide with the round crop the avatars use. */
@RunWith(RobolectricTestRunner.class)
public class CircleTransformTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the circle's pixels are drawn
    public void localImageLoadsIntoImageViewAsCircle() throws Exception {
        BufferedImage png = new BufferedImage(60, 30, BufferedImage.TYPE_INT_ARGB);
        for (int x = 0; x < 60; x++) {
            for (int y = 0; y < 30; y++) {
                // a wide photo: its middle green, its left and right quarters red
                png.setRGB(x, y, x < 15 || x >= 45 ? 0xFFC62828 : 0xFF2E7D32);
            }
        }
        File file = tmp.newFile("avatar.png");
        ImageIO.write(png, "png", file);

        Context context = RuntimeEnvironment.getApplication();
        ImageView imageView = new ImageView(context);
        // The picture's bytes: a File model opens a ParcelFileDescriptor, which Robolectric on
        // JDK 17 can only close with --add-opens java.base/java.io=ALL-UNNAMED.
        Glide.with(context).load(Files.readAllBytes(file.toPath())).asBitmap().diskCacheStrategy(DiskCacheStrategy.NONE)
                .transform(new CircleTransform(context, 2f)).override(30, 30).into(imageView);

        long end = System.currentTimeMillis() + 10000;
        while (!(imageView.getDrawable() instanceof BitmapDrawable) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Drawable drawable = imageView.getDrawable();
        assertNotNull(drawable);
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // The 60x30 picture, covered onto 30x30, is cut to a circle on its shorter side.
        assertEquals(30, bitmap.getWidth());
        assertEquals(30, bitmap.getHeight());
        // the circle shows the picture's middle, not its left end
        assertEquals("ff2e7d32", Integer.toHexString(bitmap.getPixel(6, 15)));
    }
}
