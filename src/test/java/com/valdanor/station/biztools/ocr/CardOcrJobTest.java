package com.valdanor.station.biztools.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.graphics.Rect;

import com.valdanor.almighty.ocr.bean.IdentityResult;
import com.valdanor.almighty.ocr.bean.ImageType;
import com.valdanor.almighty.ocr.bean.OcrType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The card scan's OCR (as CardCameraActivity drives it): the engine is started for the card's
 * scene through the station's detector plugin; without the on-device model the start reports
 * failure once, the init report counts it, and frames sent meanwhile come back empty with their
 * own frame ids.
 */
@RunWith(RobolectricTestRunner.class)
public class CardOcrJobTest {

    @Test
    public void startWithoutModelFailsAndFramesComeBackEmpty() throws Exception {
        final CountDownLatch finished = new CountDownLatch(1);
        final boolean[] success = {true};
        final List<Integer> emptyFrames = new ArrayList<>();
        AlmightyOcrManager manager = new AlmightyOcrManager();
        manager.setResultCallback(new AlmightyOcrManager.OcrResultCallback() {
            @Override
            public void onRecognizeFinished(boolean succ, String recognitionId, OcrType ocrType) {
                success[0] = succ;
                finished.countDown();
            }

            @Override
            public void onFrameResult(IdentityResult identityResult, int frameId) {
                assertNull(identityResult);
                emptyFrames.add(frameId);
            }
        });

        manager.startRecognize("identity_card", OcrType.IDENTITY);
        for (int i = 0; i < 100 && finished.getCount() > 0; i++) {
            ShadowLooper.idleMainLooper();
            finished.await(50, TimeUnit.MILLISECONDS);
        }
        manager.recognizeFrame(new byte[16], ImageType.RGBA, 2, 2, new Rect(0, 0, 2, 2), 0, 41);

        assertEquals(0, finished.getCount());
        assertFalse(success[0]);
        assertEquals(1, emptyFrames.size());
        assertEquals(41, (int) emptyFrames.get(0));
    }
}
