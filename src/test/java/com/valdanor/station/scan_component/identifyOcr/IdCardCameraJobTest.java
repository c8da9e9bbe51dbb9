package com.valdanor.station.scan_component.identifyOcr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valdanor.router.Router;
import com.valdanor.station.R;
import com.valdanor.station.scan_component.CameraPreView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The ID card camera (route id_card_scan): it opens on the camera preview with its mask laid over
 * the preview and the ID card tip, and its close button leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class IdCardCameraJobTest {

    @Test
    public void opensOnTheCameraWithTheCardMask() {
        Application app = RuntimeEnvironment.getApplication();
        Router.build("id_card_scan").go(app);
        ShadowLooper.idleMainLooper();
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(CardCameraActivity.class.getName(), open.getComponent().getClassName());

        CardCameraActivity page = Robolectric.buildActivity(CardCameraActivity.class, open).setup().get();
        ViewGroup container = page.findViewById(R.id.cl_scan_container);
        assertTrue(container.getChildAt(0) instanceof CameraPreView);
        assertTrue(container.getChildAt(1) instanceof CameraMaskView);
        assertEquals("扫描身份证", ((TextView) page.findViewById(R.id.scan_tip_text)).getText().toString());

        page.findViewById(R.id.iv_cancel_close_card_ocr).performClick();
        assertTrue(page.isFinishing());
    }
}
